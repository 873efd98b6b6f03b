/*
 * Binds a card per panorama image held in the shared SystemConfiguration.minhasImagens list,
 * showing its description, a picture and a download icon. Offline images load from a local file,
 * while online ones load from the media host, using the thumbnail when it is set and otherwise the
 * full image path. Taps on a row and taps on its download icon both go through the ViewHolder to
 * one OnItemClickListener. The listener tells them apart by which view it receives.
 */
package br.com.solrivan.projeto360.v2.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.squareup.picasso.Picasso;

import java.io.File;

public class PanoramaAdapter extends RecyclerView.Adapter<PanoramaAdapter.ViewHolder> {

    /**
     * Stays null until setOnItemClickListener is called, and while it is null every tap on a row
     * or icon is ignored.
     */
    OnItemClickListener onItemClickListener;
    private Context context;

    public PanoramaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public PanoramaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PanoramaAdapter.ViewHolder holder, int position) {
        // Both this method and getItemCount read the same shared static list, so position is a
        // direct index into it and the row count always matches what gets bound.
        Imagem img = SystemConfiguration.minhasImagens.get(position);
        holder.placeName.setText(img.getDescricao());

        // Offline images are loaded from the local file at getPath(). The download icon shows the
        // online marker and is made non-clickable, so nothing already stored is downloaded again.
        // Online rows get the clickable download icon back, as a recycled row may have been offline.
        if (img.isOffline()) {
            holder.downloadIcon.setClickable(false);
            Drawable iconDrawable = context.getResources().getDrawable(android.R.drawable.presence_online);
            holder.downloadIcon.setImageDrawable(iconDrawable);

            Picasso.with(context)
                    .load(new File(img.getPath()))
                    .into(holder.placeImage);
        } else {
            holder.downloadIcon.setClickable(true);
            holder.downloadIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.stat_sys_download_done));

            // A null or empty thumbnail falls back to the full image path. For example, a thumb of
            // "" loads getMediaHost() + getPath() instead of getMediaHost() + "".
            if (img.getThumb() != null && !"".equals(img.getThumb()))
                Picasso.with(context)
                        .load(SystemConfiguration.getMediaHost() + img.getThumb())
                        .into(holder.placeImage);
            else
                Picasso.with(context)
                        .load(SystemConfiguration.getMediaHost() + img.getPath())
                        .into(holder.placeImage);
        }
    }

    @Override
    public int getItemCount() {
        return SystemConfiguration.minhasImagens.size();
    }

    public void setOnItemClickListener(final PanoramaAdapter.OnItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * It is a non-static inner class so onClick can read the adapter's current onItemClickListener
     * at tap time rather than a copy taken when the holder was made.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout placeHolder;
        public TextView placeName;
        public FrameLayout placeNameHolder;
        public ImageView placeImage;
        public ImageView downloadIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            placeHolder = itemView.findViewById(R.id.mainHolder);
            placeName = itemView.findViewById(R.id.placeName);
            placeNameHolder = itemView.findViewById(R.id.placeNameHolder);
            placeImage = itemView.findViewById(R.id.placeImage);
            downloadIcon = itemView.findViewById(R.id.downloadImg);

            placeHolder.setOnClickListener(this);
            // The row container and the download icon share this one handler, which then reports
            // which of the two was tapped.
            downloadIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // Matching by view id sends downloadIcon itself to the listener for icon taps and
                // itemView for any other tap. getLayoutPosition gives the row's position in the
                // current layout.
                if (v.getId() == downloadIcon.getId())
                    onItemClickListener.onItemClick(downloadIcon, getLayoutPosition());
                else
                    onItemClickListener.onItemClick(itemView, getLayoutPosition());
            }
        }
    }
}
