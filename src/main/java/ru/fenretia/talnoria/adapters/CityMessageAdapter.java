/*
 * RecyclerView adapter for the city chat. Messages live in one list that addItems appends to and
 * clear empties. Each row binds a message's userName and text into the stock two-line layout.
 * Neither mutator notifies, so callers such as SocketMessageListener call notifyDataSetChanged
 * themselves.
 */
package ru.fenretia.talnoria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.fenretia.talnoria.CityMessage;

/**
 * City chat rows: the sender's name over the message text. New batches go to the end of the list.
 */
public class CityMessageAdapter extends RecyclerView.Adapter<CityMessageAdapter.ViewHolder> {
    /**
     * Order is arrival order, and adapter positions index straight into this list.
     */
    private final List<CityMessage> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }

    public void addItems(List<CityMessage> messages) {
        items.addAll(messages);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            text = itemView.findViewById(android.R.id.text2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The stock layout supplies text1 and text2, which ViewHolder looks up once per inflated
        // row.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CityMessage message = items.get(position);
        holder.name.setText(message.userName);
        holder.text.setText(message.text);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
