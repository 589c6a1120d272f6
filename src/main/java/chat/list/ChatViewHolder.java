/*
 * Looks up the child views of one chat row once, when the holder is created, so that each bind can
 * set text, images and visibility directly. The adapter fills these fields on every bind, and the
 * pin listener closes swipeMenu after a click.
 */
package chat.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.galderix.dyxhh.R;

/**
 * RecyclerView 单项 ViewHolder。
 * 字段均对应 item_chat_revyclview.xml 中的控件。
 */
public final class ChatViewHolder extends RecyclerView.ViewHolder {
    public final ShapeableImageView avatar;
    public final TextView           name;
    public final TextView           content;
    public final TextView           time;
    public final LinearLayout       sparkRow;
    public final ImageView          sparkIcon;
    public final TextView           sparkDays;
    public final CardView           topBadge;
    public final ImageView          pinIcon;
    public final SwipeMenuLayout    swipeMenu;

    /**
     * findViewById returns null for an id missing from the inflated layout; PinToggleListener
     * checks swipeMenu for null before using it.
     */
    public ChatViewHolder(@NonNull View v) {
        super(v);
        avatar    = v.findViewById(R.id.item_avatar);
        name      = v.findViewById(R.id.item_name);
        content   = v.findViewById(R.id.item_content);
        time      = v.findViewById(R.id.item_time);
        sparkRow  = v.findViewById(R.id.item_spark_row);
        sparkIcon = v.findViewById(R.id.item_spark_icon);
        sparkDays = v.findViewById(R.id.item_spark_days);
        topBadge  = v.findViewById(R.id.item_top_badge);
        pinIcon   = v.findViewById(R.id.item_pin_icon);
        swipeMenu = v.findViewById(R.id.swipe_menu);
    }
}
