/*
 * Keeps the subscription list's rows in a list that callers may read and change directly. Each row
 * is drawn with the platform's two-line item layout, with the topic on top and its QoS below.
 * addItem refuses a second entry for a topic that is already listed, whatever its QoS.
 */
package mqtt.tester.app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mqtt.tester.app.core.model.Subscription;

/**
 * The subscription list's rows: each shows the topic and its QoS.
 */
public class SubscriptionAdapter extends BaseAdapter {

    public List<Subscription> items = new ArrayList<>();
    private final Context context;

    public SubscriptionAdapter(Context context) {
        this.context = context;
    }

    public List<Subscription> getItems() {
        return items;
    }

    /** Returns false, and adds nothing, when the topic is already listed. */
    public boolean addItem(Subscription item) {
        // The scan compares topics only, so home/a at QoS 2 is refused while home/a at QoS 0 is
        // listed.
        for (Subscription listed : items) {
            if (listed.topic.equals(item.topic)) {
                return false;
            }
        }
        return items.add(item);
    }

    /**
     * This only takes the row out of the list, so the view redraws once the caller notifies the
     * adapter.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts when a row above it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Subscription item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.topic);
        ((TextView) row.findViewById(android.R.id.text2)).setText("QoS " + item.qos);
        return row;
    }
}
