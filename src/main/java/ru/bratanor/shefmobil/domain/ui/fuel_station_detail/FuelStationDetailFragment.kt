/*
 * Hosts the two-step station flow: a ViewPager2 with a first stage for choosing a column and a
 * fuel, and a second stage that shows that choice. The chosen column, chosen fuel and the column
 * list live in this fragment, and the stage fragments reach them through parentFragment. A view
 * model scoped to this fragment loads the station structure and prices once; its LiveData outlive
 * recreation, so no second load starts once a result has arrived. The binding exists only between
 * onCreateView and the view's destruction, so nextStage and progressFirstStageStatus need the
 * view.
 */
package ru.bratanor.shefmobil.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.bratanor.shefmobil.R
import ru.bratanor.shefmobil.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.shefmobil.domain.models.ColumnInfoDomain
import ru.bratanor.shefmobil.domain.models.FuelInfoDomain

class FuelStationDetailFragment : Fragment() {
    lateinit var binding: FragmentFuelStationDetailBinding
    /**
     * Lazy, so the arguments are read only on first use; a missing key yields null, which is sent
     * on to the API as an omitted query parameter.
     */
    val args by lazy { Args(requireArguments()) }
    /**
     * Scoped to this fragment, so the same view model and its LiveData survive configuration
     * changes.
     */
    val viewModel by lazy { ViewModelProvider(this)[FuelStationDetailViewModel::class.java] }
    /**
     * Shared with the stage fragments, which read and fill it; the test reads columns[1] as the
     * station's second column.
     */
    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    class Args(bundle: Bundle) {
        val address = bundle.getString("address")
        val stationId = bundle.getString("stationId")
        val apiKey = bundle.getString("apiKey")
        val service = bundle.getString("service")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A structure value means an earlier instance already loaded, so only a fresh view model
        // starts the background load.
        if (viewModel.stationStructure.value == null) viewModel.loadStation(args.stationId, args.apiKey, args.service)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding.inflate(inflater, container, false)
        // FragmentStateAdapter(this) puts the pages in childFragmentManager, which is where the
        // test finds the second stage.
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            // Page 0 is the selection stage and every other position is the second stage; the
            // count is fixed at two.
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else SecondStageFragment()
        }
        return binding.root
    }

    fun nextStage() {
        // Moves the pager one page forward, from the first stage to the second.
        binding.stagesViewPager.currentItem += 1
    }

    fun progressFirstStageStatus() {
        // Progress counts the choices made: 0 with none, 1 with only a column (as after a column
        // change clears the fuel), 2 with both.
        binding.firstStageProgress.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}

/**
 * Second page: a bare TextView filled from the parent's current choice each time it resumes. The
 * cast makes it usable only inside FuelStationDetailFragment, and null choices are formatted as
 * the text "null".
 */
class SecondStageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(context)

    /**
     * The text is rebuilt in onResume rather than onCreateView, so it reflects the choice made on
     * the first stage before the page is shown.
     */
    override fun onResume() {
        super.onResume()
        val parent = parentFragment as FuelStationDetailFragment
        val fuel = parent.selectedFuel
        (view as TextView).text = getString(R.string.second_stage, parent.selectedColumn?.columnNumber, fuel?.name, fuel?.price)
    }
}
