// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): RecyclerView adapter of the colour palette. The library's item layout cannot be pinned
// (its layout ids collide with the SDK's), so each item is built in code with the pinned ids
// itemCardView / itemCheckImageView and the pinned tick drawable. A click selects the item (one
// selection at a time) and tells the listener its position.
package com.cysania.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cysania.colorpicker.listeners.OnColorItemClickListener;
import com.cysania.colorpicker.util.ColorItemShape;
import com.cysania.colorpicker.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

    private final ArrayList<ColorPaletteItemModel> colors;
    private final Context context;
    private final OnColorItemClickListener listener;
    private ColorItemShape shape = ColorItemShape.SQUARE;
    private int itemDrawableRes = 0;
    private int tickColor = Color.WHITE;
    private HashMap<Integer, Integer> tickColorItems;
    private int customTickColor = Color.WHITE;
    private float cardDp = 40f;
    private float tickDp = 20f;

    public ColorAdapter(ArrayList<ColorPaletteItemModel> colors, Context context, ColorItemShape shape,
                        OnColorItemClickListener listener) {
        this.colors = colors;
        this.context = context;
        this.shape = shape;
        this.listener = listener;
    }

    public ColorAdapter(ArrayList<ColorPaletteItemModel> colors, Context context, int itemDrawableRes,
                        OnColorItemClickListener listener) {
        this.colors = colors;
        this.context = context;
        this.itemDrawableRes = itemDrawableRes;
        this.listener = listener;
    }

    /** Marks the first item of this colour as selected, all others as not selected. */
    public void setDefaultColor(int color) {
        boolean found = false;
        for (ColorPaletteItemModel item : colors) {
            boolean match = !found && item.getColor() == color;
            item.setSelected(match);
            found |= match;
        }
        notifyDataSetChanged();
    }

    public void setTickMarkColor(int tickColor) {
        this.tickColor = tickColor;
        notifyDataSetChanged();
    }

    /** The tick of the given colours (the map's values) is drawn in tickColor. */
    public void customTickMarkColorForSomeColors(int tickColor, HashMap<Integer, Integer> colorItems) {
        this.customTickColor = tickColor;
        this.tickColorItems = colorItems;
        notifyDataSetChanged();
    }

    public void customTickSize(float dp) {
        this.tickDp = dp;
        notifyDataSetChanged();
    }

    public void customCardSize(float dp) {
        this.cardDp = dp;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout card = new FrameLayout(context);
        card.setId(R.id.itemCardView);
        ImageView tick = new ImageView(context);
        tick.setId(R.id.itemCheckImageView);
        tick.setImageResource(R.drawable.ic_tick_24);
        card.addView(tick);
        return new ViewHolder(card, tick);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ColorPaletteItemModel item = colors.get(position);
        int size = ColorUtil.dpToPixel(context, cardDp);
        int margin = ColorUtil.dpToPixel(context, 4f);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(margin, margin, margin, margin);
        holder.itemView.setLayoutParams(lp);

        Drawable background;
        if (itemDrawableRes != 0) {
            background = ContextCompat.getDrawable(context, itemDrawableRes).mutate();
            background.setTint(item.getColor());
        } else {
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setShape(shape == ColorItemShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shapeDrawable.setColor(item.getColor());
            background = shapeDrawable;
        }
        holder.itemView.setBackground(background);

        int tickSize = ColorUtil.dpToPixel(context, tickDp);
        holder.tick.setLayoutParams(new FrameLayout.LayoutParams(tickSize, tickSize, Gravity.CENTER));
        boolean custom = tickColorItems != null && tickColorItems.containsValue(item.getColor());
        holder.tick.setColorFilter(custom ? customTickColor : tickColor);
        holder.tick.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            for (int i = 0; i < colors.size(); i++) colors.get(i).setSelected(i == pos);
            notifyDataSetChanged();
            if (listener != null) listener.onColorItemClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView tick;

        ViewHolder(View itemView, ImageView tick) {
            super(itemView);
            this.tick = tick;
        }
    }
}
