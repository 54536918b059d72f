/*
 * Backs a RecyclerView of MarcianoData cards with three lists: the full list, a favourites list
 * built from it, and currentInfo, which points at one of those two. Rows and positions refer to
 * currentInfo, and toggleFilter swaps what it points at. updateFilteredEntries must run after
 * favourite flags change for the favourites view to match. Taps and long presses on a card go to
 * the owner's ItemClickListener with the row position.
 */
package com.talnevex.marcianitogo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MListAdapter extends RecyclerView.Adapter<MListAdapter.CardHolder> {

    private Context context;

    private ItemClickListener itemClickListener;

    private boolean isFiltered = false;
    /**
     * unfilteredInfo is the caller's list object, not a copy, and filteredInfo holds the same
     * entry objects, so a change to an entry shows in both.
     */
    private ArrayList<MarcianoData> unfilteredInfo;
    private ArrayList<MarcianoData> currentInfo;
    private ArrayList<MarcianoData> filteredInfo;

    public MListAdapter(Context context, ArrayList<MarcianoData> marcianitos) {
        this.context = context;
        unfilteredInfo = marcianitos;
        currentInfo = unfilteredInfo;

        filteredInfo = new ArrayList<>();
        updateFilteredEntries();
    }

    /**
     * Refills the full list in place so that currentInfo and the caller's reference stay valid. It
     * must not be given that same list, which clear would empty first, and it leaves filteredInfo
     * unchanged.
     */
    public void setItems(ArrayList<MarcianoData> marcianitos) {
        unfilteredInfo.clear();
        unfilteredInfo.addAll(marcianitos);
    }

    /**
     * Clears and refills rather than making a new list, so currentInfo stays valid while it points
     * here; for example, [A fav, B, C fav] gives [A, C].
     */
    public void updateFilteredEntries() {
        if(!filteredInfo.isEmpty())
            filteredInfo.clear();

        for(MarcianoData data : unfilteredInfo)
            if(data.isFav)
                filteredInfo.add(data);
    }

    public void setOnClickListener(ItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * index is a position in the displayed list; the item leaves both lists.
     */
    public void removeCurrentItem(int index) {
        // The other two removes match by identity, since MarcianoData has no equals. When
        // currentInfo is one of those lists, its own remove finds nothing and changes nothing.
        MarcianoData removed = currentInfo.remove(index);
        unfilteredInfo.remove(removed);
        filteredInfo.remove(removed);
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_element_layout, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        holder.nameTV.setText(currentInfo.get(position).name);
        holder.genderIV.setImageDrawable(context.getResources().getDrawable(currentInfo.get(position).isMale ? R.drawable.ic_male : R.drawable.ic_female));

        // Integer average, so pc 7 and real 4 give 5; the format string receives the same value
        // twice.
        int hp = (currentInfo.get(position).pc + currentInfo.get(position).real) / 2;
        holder.healthTV.setText(String.format(context.getResources().getString(R.string.hp_text), hp, hp));

        if(currentInfo.get(position).isFav)
            holder.favIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star));
        else
            holder.favIV.setImageDrawable(null);

        holder.mIcon.setIconByID(currentInfo.get(position).id);
    }

    public void toggleFilter() {
        if(isFiltered) {
            currentInfo = unfilteredInfo;
            isFiltered = false;
        }
        else {
            currentInfo = filteredInfo;
            isFiltered = true;
        }
        // Every row may change when the list is swapped, so a full refresh is needed.
        notifyDataSetChanged();
    }

    public MarcianoData getCurrentItem(int index) { return currentInfo.get(index); }
    public MarcianoData getUnfilteredItem(int index) { return unfilteredInfo.get(index); }

    public boolean isFiltered() { return isFiltered; }
    public ArrayList<MarcianoData> getUnfilteredInfo() { return unfilteredInfo; }

    @Override
    public int getItemCount() {
        return currentInfo.size();
    }

    class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView nameTV, healthTV;
        MarcianoIcon mIcon;

        ImageView genderIV, favIV;

        public CardHolder(View itemView) {
            super(itemView);

            nameTV = itemView.findViewById(R.id.name_tv);
            healthTV = itemView.findViewById(R.id.hp_tv);
            mIcon = itemView.findViewById(R.id.m_icon);

            genderIV = itemView.findViewById(R.id.gender_iv);
            favIV = itemView.findViewById(R.id.fav_iv);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null)
                itemClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {

            System.out.println("PASO POR AQUI 2!!!");

            // When the listener returns true, the long press is consumed and the plain click does
            // not also fire; with no listener the event is left unhandled.
            if(itemClickListener != null)
                return itemClickListener.onLongClick(v, getAdapterPosition());

            return false;
        }
    }
}
