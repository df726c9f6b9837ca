/*
 * Binds a list of Consulta objects to item_consulta rows that show each appointment's date and
 * status. The caller replaces the whole list through setConsultas, which redraws every row. A row
 * tap is passed to the click listener, and the Confirmar and Cancelar buttons to the action
 * listener, each with that row's Consulta. Passing a null action listener hides the buttons,
 * giving a read-only list.
 */
package com.example.medcuida.pro.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.medcuida.pro.R;
import com.example.medcuida.pro.models.Consulta;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per appointment: date, status and, when an action listener is given, the Confirmar and
 * Cancelar buttons.
 */
public class ConsultaAdapter extends RecyclerView.Adapter<ConsultaAdapter.ViewHolder> {

    /**
     * Receives the Consulta of the row whose button was pressed; the handler decides what
     * confirming or cancelling does.
     */
    public interface OnConsultaActionClickListener {
        void onConfirmarClick(Consulta consulta);

        void onCancelarClick(Consulta consulta);
    }

    /**
     * Receives the Consulta of a tapped row, whether or not the action buttons are shown.
     */
    public interface OnConsultaClickListener {
        void onConsultaClick(Consulta consulta);
    }

    private final OnConsultaActionClickListener actionListener;
    private final OnConsultaClickListener clickListener;
    /**
     * Starts empty, so getItemCount is 0 before the first setConsultas.
     */
    private List<Consulta> consultas = new ArrayList<>();

    public ConsultaAdapter(OnConsultaActionClickListener actionListener, OnConsultaClickListener clickListener) {
        this.actionListener = actionListener;
        this.clickListener = clickListener;
    }

    public void setConsultas(List<Consulta> consultas) {
        // The given list is kept without a copy, so later changes the caller makes to it appear
        // only after another notify.
        this.consultas = consultas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_consulta, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Consulta consulta = consultas.get(position);
        holder.tvData.setText(consulta.getData());
        holder.tvStatus.setText(consulta.getStatus());
        // clickListener is called without a null check, so it must be given whenever rows can be
        // tapped.
        holder.itemView.setOnClickListener(v -> clickListener.onConsultaClick(consulta));
        // Without an action listener the row only opens the appointment.
        holder.layAcoes.setVisibility(actionListener != null ? View.VISIBLE : View.GONE);
        // Each bind replaces the previous listeners, so a recycled row acts on the Consulta it now
        // shows.
        holder.btnConfirmar.setOnClickListener(v -> actionListener.onConfirmarClick(consulta));
        holder.btnCancelar.setOnClickListener(v -> actionListener.onCancelarClick(consulta));
    }

    @Override
    public int getItemCount() {
        return consultas.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so each later bind only sets text
     * and listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvData, tvStatus;
        final View layAcoes, btnConfirmar, btnCancelar;

        ViewHolder(View itemView) {
            super(itemView);
            tvData = itemView.findViewById(R.id.tv_data);
            tvStatus = itemView.findViewById(R.id.tv_status);
            layAcoes = itemView.findViewById(R.id.lay_acoes);
            btnConfirmar = itemView.findViewById(R.id.btn_confirmar);
            btnCancelar = itemView.findViewById(R.id.btn_cancelar);
        }
    }
}
