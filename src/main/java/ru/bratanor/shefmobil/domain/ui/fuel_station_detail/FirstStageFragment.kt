/*
 * Runs the first step of a station detail screen. It shows a grid of pump columns and, once a
 * column is picked, a grid of that column's fuels; the Next button and swiping in the parent's
 * pager are allowed only once both a column and a fuel are chosen. The shared state lives on the
 * parent FuelStationDetailFragment, reached by casting parentFragment: args, view model, selected
 * column and fuel, the columns list and the pager binding. A station structure response rebuilds
 * the parent's column list, and a price response rewrites prices in that list. Either one then
 * resets the selection through updateUIWithNewData, and a 401 price response logs the user out.
 */
package ru.bratanor.shefmobil.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.yandex.metrica.YandexMetrica
import ru.bratanor.shefmobil.MainActivity
import ru.bratanor.shefmobil.R
import ru.bratanor.shefmobil.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.shefmobil.data.remote.models_fuels.FuelPriceFuelUp
import ru.bratanor.shefmobil.data.remote.models_fuels.findFuelById
import ru.bratanor.shefmobil.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.shefmobil.domain.adapters.ColumnFuelClickListener
import ru.bratanor.shefmobil.domain.adapters.ColumnsListAdapter
import ru.bratanor.shefmobil.domain.adapters.FuelsListAdapter
import ru.bratanor.shefmobil.domain.adapters.StationColumnItemListener
import ru.bratanor.shefmobil.domain.models.ColumnInfoDomain
import ru.bratanor.shefmobil.domain.models.FuelInfoDomain
import ru.bratanor.shefmobil.utils.killAuth

class FirstStageFragment : Fragment() {

    /**
     * Assigned in onCreateView, so every other method may only run after it; an earlier read
     * throws because the property is lateinit.
     */
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding
    private lateinit var columnsAdapter: ColumnsListAdapter
    private lateinit var fuelsAdapter: FuelsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)
        // The unchecked cast throws ClassCastException if this fragment is hosted by anything
        // other than a FuelStationDetailFragment; every parent access below relies on the same
        // cast.
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address
        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }
        setupFuelsRecycler()
        setupColumnsRecycler()
        setNextButtonVisibility()
        // The observers are registered last because their callbacks call updateUIWithNewData,
        // which uses both adapters, so both recyclers must already be set up.
        observeStationStructureChange()
        observeStationFuelPriceChange()
        return binding.root
    }

    private fun setupFuelsRecycler() {
        binding.fuelRecycler.setHasFixedSize(true)
        // Four fuels per row.
        binding.fuelRecycler.layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        fuelsAdapter = FuelsListAdapter(
            ColumnFuelClickListener { item, position ->
                val prevPosition = fuelsAdapter.selectedItemPosition
                // Highlighting is applied directly to the bound view holders.
                // findViewHolderForAdapterPosition gives null for a row that is not currently laid
                // out, and the safe calls then simply skip restyling that row.
                val previousViewHolder = if (prevPosition != null) {
                    binding.fuelRecycler.findViewHolderForAdapterPosition(prevPosition) as? FuelsListAdapter.FuelViewHolder
                } else {
                    null
                }
                val newViewHolder =
                    binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder

                // unselect old
                previousViewHolder?.binding?.root?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
                previousViewHolder?.binding?.fuelPrice?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title)
                )
                previousViewHolder?.binding?.fuelTitle?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title)
                )

                // select new
                newViewHolder?.binding?.root?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
                newViewHolder?.binding?.fuelPrice?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected)
                )
                newViewHolder?.binding?.fuelTitle?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected)
                )

                // The position is stored only after restyling, so the next click reads this one as
                // the previous selection to clear.
                fuelsAdapter.selectedItemPosition = position
                (parentFragment as FuelStationDetailFragment).selectedFuel = item
                val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
                val viewModel = (parentFragment as FuelStationDetailFragment).viewModel
                // The column is pinged only when a column is selected. Fuels are shown only after
                // a column click, so this branch is the normal path.
                if (selectedColumn != null) {
                    viewModel.pingColumn(
                        (parentFragment as FuelStationDetailFragment).args.stationId,
                        selectedColumn.columnId,
                        item.id,
                        (parentFragment as FuelStationDetailFragment).args.apiKey,
                        (parentFragment as FuelStationDetailFragment).args.service
                    )
                }
                // The selection is recomputed here, so choosing a fuel while a column is set makes
                // Next visible and unlocks the pager.
                setNextButtonVisibility()
                (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
            })
        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false
    }

    private fun setupColumnsRecycler() {
        binding.columnRecycler.setHasFixedSize(true)
        binding.columnRecycler.layoutManager =
            GridLayoutManager(requireContext(), 5, GridLayoutManager.VERTICAL, false)
        columnsAdapter = ColumnsListAdapter(
            StationColumnItemListener { column, position ->
                val prevPosition = columnsAdapter.selectedPosition
                val previousViewHolder = if (prevPosition != null) {
                    binding.columnRecycler.findViewHolderForAdapterPosition(prevPosition) as? ColumnsListAdapter.ColumnViewHolder
                } else {
                    null
                }
                val newViewHolder =
                    binding.columnRecycler.findViewHolderForAdapterPosition(position) as? ColumnsListAdapter.ColumnViewHolder

                // unselect old
                previousViewHolder?.binding?.root?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
                previousViewHolder?.binding?.columnNumber?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title)
                )

                // select new
                newViewHolder?.binding?.root?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
                newViewHolder?.binding?.columnNumber?.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title_selected)
                )

                // The fuel views start hidden through updateUIWithNewData and appear on the first
                // column click.
                showFuelRelatedViews()

                // The old fuel position is cleared because it indexes the previous column's list.
                // Submitting null first empties the adapter, so the new column's fuels arrive as
                // fresh rows instead of being diffed against the old ones.
                fuelsAdapter.selectedItemPosition = null
                fuelsAdapter.submitList(null)
                fuelsAdapter.submitList(column.fuels)

                // This is stored after restyling for the same reason as in the fuel listener: the
                // next click needs it as the previous position.
                columnsAdapter.selectedPosition = position

                // The fuel views may have just switched from GONE to VISIBLE, so layout and redraw
                // are requested explicitly.
                binding.fuelLabel.requestLayout()
                binding.fuelLabel.invalidate()
                binding.fuelRecycler.requestLayout()
                binding.fuelRecycler.invalidate()

                (parentFragment as FuelStationDetailFragment).selectedFuel = null
                (parentFragment as FuelStationDetailFragment).selectedColumn = column
                setNextButtonVisibility()
                (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
            })
        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }

    /**
     * Both conditions must hold. With a column chosen but no fuel, the button is GONE and the
     * parent pager ignores swipes, so the user cannot skip ahead.
     */
    private fun setNextButtonVisibility() {
        val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
        val selectedFuel = (parentFragment as FuelStationDetailFragment).selectedFuel
        binding.nextButton.visibility = if (selectedFuel != null && selectedColumn != null) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // unlock viewpager
        (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled =
            selectedFuel != null && selectedColumn != null
    }

    private fun showFuelRelatedViews() {
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }

    private fun hideFuelRelatedViews() {
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }

    private fun observeStationStructureChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationStructure.observe(
            viewLifecycleOwner,
            { incoming ->
                if (incoming != null) {
                    // The response is cast without checking its element types, so a wrong element
                    // type only fails when each element is read in the loop below.
                    @Suppress("UNCHECKED_CAST") val columnStruct: List<ColumnInfoBenzuber>? =
                        incoming.response as List<ColumnInfoBenzuber>?
                    if (columnStruct != null) {
                        // Only code 200 replaces the columns; any other code, or a null response,
                        // leaves the current list and UI untouched.
                        if (incoming.code == 200) {
                            (parentFragment as FuelStationDetailFragment).columns.clear()
                            // The parent's list is cleared and refilled in place, converting ids,
                            // numbers and prices to strings with templates.
                            for (col in columnStruct) {
                                (parentFragment as FuelStationDetailFragment).columns.add(
                                    ColumnInfoDomain(
                                        "${col.columnId}",
                                        "${col.columnNumber}",
                                        col.columnLocked,
                                        col.postpay,
                                        col.products.map {
                                            FuelInfoDomain(
                                                it.productId,
                                                it.productName,
                                                "${it.productPrice}"
                                            )
                                        }
                                    )
                                )
                            }
                            // The parent's own list instance is passed, the same object each time.
                            updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                        }
                    }
                }
            })
    }

    /**
     * Both selections are reset because old positions and objects may not exist in the new data.
     */
    private fun updateUIWithNewData(data: List<ColumnInfoDomain>) {
        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null
        columnsAdapter.selectedPosition = null
        fuelsAdapter.selectedItemPosition = null
        fuelsAdapter.submitList(null)
        // ListAdapter ignores a submit of the same list instance. Since callers re-pass the
        // parent's list, submitting null first makes the new contents apply and rebinds every row
        // with default styling.
        columnsAdapter.submitList(null)
        columnsAdapter.submitList(data)
        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()
        // The fuels stay hidden until a column is picked again from the refreshed list.
        hideFuelRelatedViews()
        setNextButtonVisibility()
    }

    private fun observeStationFuelPriceChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationFuelPrices.observe(
            viewLifecycleOwner,
            { incoming ->
                if (incoming != null) {
                    // A 401 response ends the session instead of being treated as price data.
                    if (incoming.code == 401) {
                        val authPrefs = requireActivity().getSharedPreferences(
                            "preferences",
                            Context.MODE_PRIVATE
                        )
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.kill_auth_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                        // This clears the auth data stored in the "preferences" file before
                        // navigating away.
                        authPrefs.killAuth()
                        // This starts MainActivity and finishes the current activity, so this
                        // screen is not left on the back stack.
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        startActivity(intent)
                        requireActivity().finish()
                    } else {
                        // Every non-401 code reaches this branch, but prices are applied only for
                        // 200 with a non-null list.
                        @Suppress("UNCHECKED_CAST") val fuels: List<FuelPriceFuelUp>? =
                            incoming.response as List<FuelPriceFuelUp>?
                        if (fuels != null) {
                            if (incoming.code == 200) {
                                // Prices are overwritten in place on the parent's columns, matched
                                // by fuel id. A fuel missing upstream gets a null price: if a
                                // column has fuels 1 and 2 but the response only lists 1, fuel 2's
                                // price becomes null.
                                for (col in (parentFragment as FuelStationDetailFragment).columns) {
                                    for (fuel in col.fuels) {
                                        val upstreamFuel = findFuelById(fuels, fuel.id)
                                        fuel.price = upstreamFuel?.price
                                    }
                                }
                                // This re-passes the same mutated list, which is why
                                // updateUIWithNewData submits null before the data.
                                updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                            }
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * Takes no arguments, because all state comes from the parent fragment.
         */
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }
}
