/*
 * Lists filters by name and lets the user pick one. A tap clears the selected flag on every item,
 * marks the tapped one and writes the list into the filter JSON kept by SessionManager. The
 * listener is told only when the context is a HomeActivity.
 */
package raltevo.`in`.circlesettings.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import raltevo.`in`.circlesettings.Activities.HomeActivity
import raltevo.`in`.circlesettings.R
import raltevo.`in`.circlesettings.models.FilterModel
import raltevo.`in`.circlesettings.utils.SessionManager

class FilterListAdapter(
    var items: List<FilterModel.filterModel>,
    val context: Context,
    val listener: OnFilterSelectedListener?
) : RecyclerView.Adapter<FilterListAdapter.FilterListViewHolder>() {
    /**
     * Source and target of the saved filter JSON that each tap rewrites.
     */
    var sessionManager: SessionManager
    var gson: Gson

    interface OnFilterSelectedListener {
        fun onFilterSelected()
    }

    init {
        sessionManager = SessionManager(context)
        gson = Gson()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterListViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_filter_list, parent, false)
        return FilterListViewHolder(v)
    }

    override fun onBindViewHolder(holder: FilterListViewHolder, position: Int) {
        holder.tv_filter_name?.setText(items[position].name)

        holder.ll_main?.setOnClickListener {
            // mark only the tapped filter as selected and persist the list
            for (item in items) {
                // Clearing all items first leaves exactly one selected: with two filters, tapping
                // the second gives false, true.
                item.selected = false
            }
            items[position].selected = true
            // A stored filter JSON must exist; a null parse result makes the !! throw before
            // anything is saved.
            var model: FilterModel = gson.fromJson<FilterModel>(
                sessionManager.filterList, FilterModel::class.java)!!
            // Only the filter field changes; other fields keep the values that were read.
            model.filter = items
            val s: String = gson.toJson(model)
            sessionManager.setFilterList(s)
            // With any other context the choice is saved silently.
            when (context) {
                is HomeActivity -> {
                    listener?.onFilterSelected()
                }
            }
        }
    }

    class FilterListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val view: View = view
        var tv_filter_name: TextView? = view.findViewById(R.id.tv_filter_name)
        var ll_main: LinearLayout? = view.findViewById(R.id.ll_main)
    }
}
