/*
 * Shows one row per project from the shared SystemConfiguration.projects list, with its
 * description, an image count and a picture. The picture comes from the media host when the
 * network is up and from a bundled default drawable otherwise. Taps on the row or its thumbnail
 * are sent to a single OnItemClickListener.
 */
package br.com.solrivan.projeto360.v2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.squareup.picasso.Picasso;

public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolder>{

    OnItemClickListener onItemClickListener;
    private Context context;

    public ProjectAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ProjectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProjectAdapter.ViewHolder holder, int position) {
        Projeto prj = SystemConfiguration.projects.get(position);
        holder.projectName.setText(prj.getDescricao());
        // For a project with 3 images this yields "3 imagem(ns)". The count is the length of the
        // project's image array as set by LoadProjectsTask.
        String text=prj.getNumberOfImages()+" imagem(ns)";
        holder.projectQtd.setText(text);

        // Connectivity is checked again on each bind, so rows bound after the network drops show
        // the default picture.
        if(SystemConfiguration.isNetworkAvailable(context)) {
            Picasso.with(context)
                    .load(SystemConfiguration.getMediaHost() + prj.getImagem())
                    .into(holder.projectImage);
        } else {
            Picasso.with(context)
                    .load(R.drawable.default_prj)
                    .into(holder.projectImage);
        }
    }

    @Override
    public int getItemCount() {
        return SystemConfiguration.projects.size();
    }

    public void setOnItemClickListener(final ProjectAdapter.OnItemClickListener mItemClickListener) {
        this.onItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public RelativeLayout projectHolder;
        public TextView projectName;
        public TextView projectQtd;
        public ImageView projectImage;

        public ViewHolder(View itemView) {
            super(itemView);

            projectHolder = itemView.findViewById(R.id.projectMainHolder);
            projectName = itemView.findViewById(R.id.projectName);
            projectQtd = itemView.findViewById(R.id.panoramasQtd);
            projectImage = itemView.findViewById(R.id.thumbnail);

            projectHolder.setOnClickListener(this);
            // Both views report projectHolder as the tapped view, so the listener cannot tell a
            // thumbnail tap from a row tap.
            projectImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(projectHolder, getLayoutPosition());
            }
        }
    }
}
