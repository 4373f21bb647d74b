// View binding, written by hand: no Android Gradle plugin runs here to generate these classes.
package ru.bratanor.shefmobil.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.bratanor.shefmobil.R

/**
 * Inflates a layout and wraps its root in a binding; each binding's companion extends this class,
 * so calls read as Binding.inflate(...).
 */
open class BindingInflater<T>(private val layout: Int, private val bind: (View) -> T) {
    /**
     * The view is always inflated unattached so parent only supplies layout params; it is added by
     * hand when attachToParent is true, which then needs a non-null parent or `!!` throws.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
        bind(inflater.inflate(layout, parent, false).also { if (attachToParent) parent!!.addView(it) })
}

/**
 * Looks up the detail screen's views once, at construction.
 */
class FragmentFuelStationDetailBinding(val root: View) {
    /**
     * Each view is found by id, and assigning it to a non-null property fails construction if the
     * layout lacks that id.
     */
    val firstStageProgress: ProgressBar = root.findViewById(R.id.firstStageProgress)
    val stagesViewPager: ViewPager2 = root.findViewById(R.id.stagesViewPager)

    /**
     * The companion ties this binding to its layout, so
     * FragmentFuelStationDetailBinding.inflate(...) returns a ready binding.
     */
    companion object : BindingInflater<FragmentFuelStationDetailBinding>(
        R.layout.fragment_fuel_station_detail, ::FragmentFuelStationDetailBinding
    )
}

class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    val address: TextView = root.findViewById(R.id.address)
    val columnRecycler: RecyclerView = root.findViewById(R.id.columnRecycler)
    val fuelLabel: TextView = root.findViewById(R.id.fuelLabel)
    val fuelRecycler: RecyclerView = root.findViewById(R.id.fuelRecycler)
    val nextButton: Button = root.findViewById(R.id.nextButton)

    companion object : BindingInflater<FragmentFuelStationDetailFirstStageBinding>(
        R.layout.fragment_fuel_station_detail_first_stage, ::FragmentFuelStationDetailFirstStageBinding
    )
}

/**
 * The column row binding; the test reads the row view itself as a TextView.
 */
class FColumnsListItemBinding(val root: View) {
    val columnNumber: TextView = root.findViewById(R.id.columnNumber)

    companion object : BindingInflater<FColumnsListItemBinding>(R.layout.f_columns_list_item, ::FColumnsListItemBinding)
}

class FFuelsListItemRowBinding(val root: View) {
    val fuelTitle: TextView = root.findViewById(R.id.fuelTitle)
    val fuelPrice: TextView = root.findViewById(R.id.fuelPrice)

    companion object : BindingInflater<FFuelsListItemRowBinding>(R.layout.f_fuels_list_item_row, ::FFuelsListItemRowBinding)
}
