package raltevo.in.circlesettings.utils.autoslider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the item views of an AutoLoopLayout, one view per entry of its data.
 */
public interface ILoopAdapter<T> {

    View createView(ViewGroup parent, LayoutInflater inflater, Context context);

    void bindItem(View itemView, int position, T item);
}
