/*
 * Shows a full-height bottom sheet that lists countries to choose from. setupDialog inflates the
 * layout, reads the cached countries JSON from SessionManager, parses it with Gson and passes the
 * list to CountriesListAdapter. onStart then stretches the sheet container to fill its parent.
 * Selections reach the host only when it is a LoginActivity, which the adapter gets as its
 * listener. The close icon and the heading both just dismiss the sheet.
 */
package raltevo.`in`.circlesettings.fragment

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import raltevo.`in`.circlesettings.R
import raltevo.`in`.circlesettings.adapters.CountriesListAdapter
import raltevo.`in`.circlesettings.kactivity.LoginActivity
import raltevo.`in`.circlesettings.models.CountiresModel
import raltevo.`in`.circlesettings.utils.SessionManager

class CountryBottomSheetFragment : BottomSheetDialogFragment() {

    var gson: Gson = Gson()
    var countriesList: List<CountiresModel.countryModel>? = null
    var countriesListAdapter: CountriesListAdapter? = null

    lateinit var sessionManager: SessionManager
    private var mCountryListener: CountriesListAdapter.OnCountrySelectedListener? = null

    override fun onStart() {
        super.onStart()
        // Stretch the bottom sheet to full height
        dialog?.let {
            // This runs in onStart because the sheet container view exists only after the dialog's
            // content has been set up.
            it.findViewById<View>(R.id.design_bottom_sheet).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            BottomSheetBehavior.from(it.findViewById<View>(R.id.design_bottom_sheet)).addBottomSheetCallback(mBottomSheetBehaviorCallback)
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val view: View = View.inflate(context, R.layout.fragment_countries, null)
        sessionManager = SessionManager(context!!)

        iv_close_countires = view.findViewById(R.id.iv_close_countires)
        rv_main_list = view?.findViewById(R.id.recycler_view)
        heading_layout = view?.findViewById(R.id.heading_layout)

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.supportsPredictiveItemAnimations()
        rv_main_list?.layoutManager = layoutManager

        // Gson returns null for a null or empty string. With nothing cached, countriesList stays
        // null, no adapter is attached and the list shows empty.
        val countiresModel = gson.fromJson(sessionManager.countriesList, CountiresModel::class.java)
        if (countiresModel != null) {
            countriesList = countiresModel.countries
        }

        if (context is LoginActivity) {
            // Only a LoginActivity host is cast to the listener. Any other host leaves
            // mCountryListener null, so the adapter gets no listener.
            mCountryListener = context as CountriesListAdapter.OnCountrySelectedListener
        }
        if (countriesList != null) {
            context?.let {
                countriesListAdapter = CountriesListAdapter(countriesList!!, it, mCountryListener)
                // Stable ids let RecyclerView keep item views across notifyDataSetChanged. They
                // must be set before the adapter is attached, which is the order used here.
                countriesListAdapter?.setHasStableIds(true)
                rv_main_list?.adapter = countriesListAdapter
                countriesListAdapter?.notifyDataSetChanged()
            }
        }

        iv_close_countires?.setOnClickListener {
            dismiss()
        }

        heading_layout?.setOnClickListener{
            dismiss()
        }

        dialog.setContentView(view)
    }

    /**
     * Dismisses the fragment once the sheet reaches the hidden state. Slide progress is ignored.
     */
    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
    var heading_layout: LinearLayout? = null
    var rv_main_list: RecyclerView? = null
    var iv_close_countires: ImageView? = null

    /**
     * Describes a handler for a chosen country that receives a whole CountiresModel.
     */
    interface OnCountrySelected {
        fun onCountryClicked(country: CountiresModel)
    }
}
