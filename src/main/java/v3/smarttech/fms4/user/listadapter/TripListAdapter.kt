/*
 * Binds a fixed list of trips to timeline rows in a RecyclerView. Each row splits the trip's day
 * string into day-of-month and short month name, then shows the trip count, time taken and
 * distance. The top connector line is hidden on the first row and the bottom one on the last, so
 * the line stops at both ends. The list is read only through getItemCount and indexing by
 * position.
 */
package v3.smarttech.fms4.user.listadapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.model.Trip

class TripListAdapter (private val dataSource: List<Trip>) :
    RecyclerView.Adapter<TripListAdapter.ViewHolder>() {

    var onItemClick: ((Int) -> Unit)? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_trip_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataSource.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trip = dataSource[position]
        val v = holder.itemView

        try {
            // For example, "05 March 2024" parses, then formats as "05" and "Mar". A day string in
            // any other shape throws and is handled by the catch.
            val date = SimpleDateFormat("dd MMMM yyyy", Locale.US).parse(trip.day)
            v.findViewById<TextView>(R.id.tvDate).text =
                    SimpleDateFormat("dd", Locale.US).format(date)
            v.findViewById<TextView>(R.id.tvMonth).text =
                    SimpleDateFormat("MMM", Locale.US).format(date)
        } catch (e: Exception) {
            // A recycled holder must not keep the previous trip's date.
            v.findViewById<TextView>(R.id.tvDate).text = ""
            v.findViewById<TextView>(R.id.tvMonth).text = ""
        }

        // Both lines are made visible first because a recycled holder may have one hidden. A
        // single-item list then hides both lines.
        v.findViewById<View>(R.id.llLineTop).visibility = View.VISIBLE
        v.findViewById<View>(R.id.llLineBottom).visibility = View.VISIBLE
        if (position == 0) {
            v.findViewById<View>(R.id.llLineTop).visibility = View.INVISIBLE
        }
        if (position == itemCount - 1) {
            v.findViewById<View>(R.id.llLineBottom).visibility = View.INVISIBLE
        }

        v.findViewById<TextView>(R.id.tvNoOfTrips).text = "${trip.totalTrips} Trip(s)"
        v.findViewById<TextView>(R.id.tvTimeTaken).text = trip.totalTimeTaken
        v.findViewById<TextView>(R.id.tvDistance).text = "${trip.totalDistanceCovered} km"
    }
}
