/*
 * Robolectric tests that drive MainActivity against a MockWebServer listening at the host and port
 * of server_url, so the view model's Retrofit calls reach it. Each test queues answers in the
 * order the app asks for them (structure, prices, then ping), builds the activity, and calls
 * settle to pump the main looper while the worker thread waits for the network. The checks cover
 * the address and grids, selection styling and progress, the ping request, stage visibility, a
 * late prices answer resetting the choice, a 401 ending the session, and answers that change
 * nothing.
 */
package ru.bratanor.shefmobil

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.bratanor.shefmobil.domain.ui.fuel_station_detail.FuelStationDetailFragment
import java.net.InetAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FirstStageFragmentTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * The fragment MainActivity adds is the first one in its manager.
     */
    private val detail get() = activity.supportFragmentManager.fragments[0] as FuelStationDetailFragment
    private val columns get() = activity.findViewById<RecyclerView>(R.id.columnRecycler)
    private val fuels get() = activity.findViewById<RecyclerView>(R.id.fuelRecycler)
    /**
     * Station "7" with key "key" and service "demo", values that reappear in the expected ping
     * path.
     */
    private val station = Intent(app, MainActivity::class.java).putExtra("address", "Lenina 1")
        .putExtra("stationId", "7").putExtra("apiKey", "key").putExtra("service", "demo")

    /**
     * Binds the mock server to the exact host and port of server_url, so the app needs no other
     * setup to reach it.
     */
    @Before
    fun startServer() = app.getString(R.string.server_url).toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The default answers match loadStation's order, structure then prices, since the queue
     * dispatcher answers in the order they were queued.
     */
    private fun open(vararg answers: MockResponse = arrayOf(ok(STRUCTURE), ok(PRICES)), intent: Intent = station) {
        answers.forEach(server::enqueue)
        // setup() takes the activity through create, start and resume, and the ViewModel thread
        // starts during fragment creation.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
    }

    private fun ok(body: String) = MockResponse().setBody(body)

    /**
     * About 500 ms (20 × 25 ms) of real waiting, idling the paused main looper each round, so that
     * posted LiveData values and click work get delivered.
     */
    private fun settle() = repeat(20) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws if the row at that position is not laid out.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(recycler: RecyclerView, position: Int) {
        recycler.row(position).performClick()
        settle()
    }

    /**
     * Two flags, the selected background and the selected text color; [true, true] means drawn as
     * selected and [false, false] means plain.
     */
    private fun look(row: View, text: TextView, chosenColor: Int) = listOf(
        shadowOf(row.background).createdFromResId == R.drawable.f_fuels_list_item_row_selected_bg,
        text.currentTextColor == app.getColor(chosenColor),
    )

    /**
     * Visibility of the fuel label, fuel list and next button, followed by whether the pager
     * accepts swipes.
     */
    private fun stage() = listOf(R.id.fuelLabel, R.id.fuelRecycler, R.id.nextButton)
        .map { activity.findViewById<View>(it).visibility } + detail.binding.stagesViewPager.isUserInputEnabled

    @Test
    fun openStationShowsAddressAndColumns() {
        // The address comes straight from the intent extra, there are 5 column spans, row 1 shows
        // columnNumber 2, and nothing past the column list is shown before a choice.
        open()
        assertEquals("Lenina 1", activity.findViewById<TextView>(R.id.address).text)
        assertEquals(5, (columns.layoutManager as GridLayoutManager).spanCount)
        assertEquals("2", (columns.row(1) as TextView).text)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, false), stage())
    }

    @Test
    fun chooseColumnShowsItsFuelsAndDropsTheFuelChoice() {
        open()
        click(columns, 0)
        click(fuels, 0)
        click(columns, 1)
        val chosen = R.color.f_columns_list_item_title_selected
        // After column 0, fuel 0, then column 1: row 0 is plain (false, false) and row 1 is
        // selected (true, true).
        assertEquals(listOf(false, false, true, true), (0..1).flatMap { look(columns.row(it), columns.row(it) as TextView, chosen) })
        assertEquals(4, (fuels.layoutManager as GridLayoutManager).spanCount)
        // Column 1's first product "b" is A-95, priced 56.2 by PRICES.
        assertEquals(listOf("A-95", "56.2"), listOf(R.id.fuelTitle, R.id.fuelPrice).map { fuels.row(0).findViewById<TextView>(it).text })
        // Changing the column drops the fuel choice, so progress falls back to 1.
        assertEquals(listOf(detail.columns[1], null, 1), listOf(detail.selectedColumn, detail.selectedFuel, detail.binding.firstStageProgress.progress))
    }

    @Test
    fun chooseFuelPingsTheColumnAndUnlocksTheNextStage() {
        open()
        click(columns, 1)
        click(fuels, 1)
        // Forces a rebind so the fuel row shows the selection styling.
        fuels.adapter!!.notifyDataSetChanged()
        settle()
        assertEquals(listOf(true, true), look(fuels.row(1), fuels.row(1).findViewById(R.id.fuelPrice), R.color.f_fuels_list_item_title_selected))
        assertEquals(listOf(detail.columns[1].fuels[1], 2), listOf(detail.selectedFuel, detail.binding.firstStageProgress.progress))
        // The first two recorded requests are structure and prices; the third is the ping for
        // column 12 (the second column's id) and fuel "c".
        repeat(2) { server.takeRequest() }
        assertEquals("/ping?stationId=7&columnId=12&fuelId=c&apiKey=key&service=demo", server.takeRequest().path)
        // With both choices made the rest of the stage shows and swiping to the second page is
        // allowed.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, true), stage())
    }

    @Test
    fun nextButtonShowsTheChoiceOnTheNextStage() {
        open()
        click(columns, 0)
        click(fuels, 0)
        activity.findViewById<View>(R.id.nextButton).performClick()
        settle()
        // First column (number 1) with its fuel A-92 at 51.0 gives the second stage text "Column
        // 1\nA-92: 51.0".
        assertEquals("Column 1\nA-92: 51.0", (detail.childFragmentManager.fragments[1].view as TextView).text)
    }

    @Test
    fun pricesReplaceFuelPricesAndResetTheChoices() {
        val pricesSent = CountDownLatch(1)
        // Holds the prices answer back, once it is taken from the queue, until the latch opens, so
        // a column and a fuel can be chosen before prices arrive.
        server.dispatcher = object : QueueDispatcher() {
            override fun dispatch(request: RecordedRequest) =
                super.dispatch(request).also { if (request.path!!.startsWith("/prices")) pricesSent.await() }
        }
        // The third answer, an empty body, is for the ping sent when the fuel is chosen.
        open(ok(STRUCTURE), ok(PRICES), ok(""))
        click(columns, 1)
        click(fuels, 0)
        pricesSent.countDown()
        settle()
        // Prices arriving late overwrite the fuels: "b" gets 56.2 and "c", absent from PRICES,
        // becomes null.
        assertEquals(listOf("56.2", null), detail.columns[1].fuels.map { it.price })
        // Both choices are cleared, so the stage goes back to hidden.
        assertNull(detail.selectedColumn ?: detail.selectedFuel)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, false), stage())
    }

    @Test
    fun refusedApiKeyEndsTheSession() {
        val preferences = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        preferences.edit().putString("token", "t").commit()
        val refused = MockResponse().setResponseCode(401)
        // 401 for both structure and prices.
        open(refused, refused)
        assertEquals(app.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        // The toast is shown, every preference including "token" is cleared, and the activity is
        // finishing.
        assertTrue(preferences.all.isEmpty() && activity.isFinishing)
        // The activity started next carries no "stationId" extra, since MainActivity adds no
        // fragment for it.
        open(intent = shadowOf(activity).nextStartedActivity)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun structureAnswerThatIsNot200OrEmptyChangesNothing() {
        // A 202 structure answer, even with a valid body, fills no columns.
        open(ok(STRUCTURE).setResponseCode(202), ok(PRICES))
        assertEquals(0, columns.adapter!!.itemCount)
        // The second activity gets only an empty body, and its column list stays empty.
        open(ok(""))
        assertTrue(detail.columns.isEmpty())
    }

    companion object {
        /**
         * The first column has no columnId, so Gson leaves it at 0; the second has id 12 with
         * products "b" (A-95) and "c" (DT).
         */
        const val STRUCTURE = """[{"columnNumber":1,"products":[{"productId":"a","productName":"A-92"}]},
            {"columnId":12,"columnNumber":2,"products":[{"productId":"b","productName":"A-95"},{"productId":"c","productName":"DT"}]}]"""
        /**
         * No entry for "c", so DT ends up with no price.
         */
        const val PRICES = """[{"id":"a","price":"51.0"},{"id":"b","price":"56.2"}]"""
    }
}
