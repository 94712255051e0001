/*
 * Shows a full-height bottom sheet listing the filters stored in SessionManager. setupDialog
 * parses the saved JSON with Gson into FilterModel and feeds its filter entries to a
 * FilterListAdapter in the RecyclerView. When the context is a HomeActivity, that activity becomes
 * the adapter's selection listener. Tapping the close icon or the heading dismisses the sheet and
 * calls HomeActivity.setBottomSheetClicked, which onDestroy also calls. Dragging the sheet to
 * hidden dismisses it.
 */
package raltevo.`in`.circlesettings.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import raltevo.`in`.circlesettings.Activities.HomeActivity
import raltevo.`in`.circlesettings.R
import raltevo.`in`.circlesettings.adapters.FilterListAdapter
import raltevo.`in`.circlesettings.models.FilterModel
import raltevo.`in`.circlesettings.utils.SessionManager

class FilterBottomSheetFragment : BottomSheetDialogFragment() {
    lateinit var sessionManager: SessionManager

    var iv_close_filter: ImageView? = null
    var filterList: List<FilterModel.filterModel>? = null
    var filterListAdapter: FilterListAdapter? = null
    var rv_main_list: RecyclerView? = null
    var heading_layout: LinearLayout? = null
    var gson: Gson = Gson()
    /**
     * Stays null unless the context is a HomeActivity, so the adapter may receive a null listener.
     */
    var mFilterListener: FilterListAdapter.OnFilterSelectedListener?=null

    interface OnFilterSelected{
        fun onFilterClicked(filterModel: FilterModel)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // onStart runs once the dialog exists, so the Material sheet container can be found
            // here; the !! throws if that view is absent.
            val bottomSheet: View = dialog?.findViewById<View>(R.id.design_bottom_sheet)!!
            // MATCH_PARENT makes the sheet fill the screen instead of wrapping its content.
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            BottomSheetBehavior.from(bottomSheet).addBottomSheetCallback(mBottomSheetBehaviorCallback)
        }
    }


    /**
     * setupDialog is a restricted API, hence the suppression.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.fragment_filter, null)

        sessionManager = SessionManager(context!!)
        iv_close_filter = contentView?.findViewById(R.id.iv_close_filter)
        rv_main_list = contentView?.findViewById(R.id.recycler_view)
        heading_layout=contentView?.findViewById(R.id.heading_layout)
        var layoutManager = LinearLayoutManager(activity)
        layoutManager?.supportsPredictiveItemAnimations()
        rv_main_list?.setLayoutManager(layoutManager)


        // Gson returns null for a null or empty stored string, which leaves filterList null and no
        // adapter attached.
        val data=gson.fromJson(sessionManager.filterList,FilterModel::class.java)

           if(data!=null){
               filterList=data.filter

        }
        if(getContext() is HomeActivity){
            mFilterListener=getContext() as HomeActivity
        }

        if(filterList!=null) {
            if (context != null) {
                filterListAdapter = FilterListAdapter(
                    filterList!!,
                    context!!,mFilterListener
                )
                // Stable ids must be set before the adapter is attached at the next line, because
                // RecyclerView rejects the change once observers are registered.
                filterListAdapter?.setHasStableIds(true)
                rv_main_list?.adapter = filterListAdapter
                filterListAdapter?.notifyDataSetChanged()
            }
        }

        iv_close_filter?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                dismiss()
                if (context is HomeActivity) {
                    (context as HomeActivity).setBottomSheetClicked()
                }
            }
        })
        heading_layout?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                dismiss()
                if (context is HomeActivity) {
                    (context as HomeActivity).setBottomSheetClicked()
                }
            }
        })
        // Without this the dialog would show no content.
        dialog.setContentView(contentView)
    }

    override fun onDestroy() {
        // Runs however the sheet closes, including swipe or back, so HomeActivity is always
        // notified.
        if (context is HomeActivity) {
            (context as HomeActivity).setBottomSheetClicked()
        }
        super.onDestroy()
    }



    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dismissing on STATE_HIDDEN removes the fragment rather than leaving an invisible
                // dialog open.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
}
