/*
 * Shows a list of countries, each row giving its dial extension, name and flag, and lets the user
 * pick one. A tap clears every item's selected flag, sets it on the tapped item, then reads the
 * stored countries JSON from SessionManager, puts this adapter's items into it and writes it back,
 * so the saved copy holds the new choice. The listener hears of the pick only when the adapter's
 * context is a LoginActivity.
 */
package raltevo.`in`.circlesettings.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.squareup.picasso.Picasso

import raltevo.`in`.circlesettings.R
import raltevo.`in`.circlesettings.kactivity.LoginActivity
import raltevo.`in`.circlesettings.models.CountiresModel
import raltevo.`in`.circlesettings.utils.SessionManager

class CountriesListAdapter(
    var items: List<CountiresModel.countryModel>,
    val context: Context,
    val listener: OnCountrySelectedListener?
) : RecyclerView.Adapter<CountriesListAdapter.CountriesListViewHolder>() {
    /**
     * Holds the saved countries JSON that each tap reads and rewrites.
     */
    var sessionManager: SessionManager
    var gson: Gson

    /**
     * The callback carries no data, so the chosen country can only be found through the selected
     * flags, either in items or in the saved JSON.
     */
    interface OnCountrySelectedListener {
        fun onCountrySelected()
    }

    init {
        sessionManager = SessionManager(context)
        gson = Gson()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountriesListViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_countries_list, parent, false)
        return CountriesListViewHolder(v)
    }

    override fun onBindViewHolder(holder: CountriesListViewHolder, position: Int) {
        holder.tv_extension?.setText(items[position].extension)
        holder.tv_country_name?.setText(items[position].name)

        // Picasso shows the flag_dummy drawable until the flag image has loaded.
        Picasso.with(context).load(items[position].image).placeholder(R.drawable.flag_dummy)
            .into(holder.iv_flag_img)

        holder.ll_main?.setOnClickListener {
            // mark only the tapped country as selected and persist the list
            for (item in items) {
                item.selected = false
            }
            items[position].selected = true
            // The countries JSON must already be stored; if it parses to null, the !! throws and
            // nothing is saved.
            var model: CountiresModel = gson.fromJson<CountiresModel>(
                sessionManager.countriesList, CountiresModel::class.java)!!
            // Only the countries field is replaced, so the rest of the stored model is written
            // back as it was read.
            model.countries = items
            val s: String = gson.toJson(model)
            sessionManager.setCountriesList(s)
            // With any other context the new choice is still saved, but no listener is called.
            when (context) {
                is LoginActivity -> {
                    listener?.onCountrySelected()
                }
            }
        }
    }

    class CountriesListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val view: View = view
        val iv_flag_img: ImageView? = view.findViewById(R.id.iv_flag_img)
        var tv_country_name: TextView? = view.findViewById(R.id.tv_country_name)
        var tv_extension: TextView? = view.findViewById(R.id.tv_extension)
        var ll_main: LinearLayout? = view.findViewById(R.id.ll_main)
    }
}
