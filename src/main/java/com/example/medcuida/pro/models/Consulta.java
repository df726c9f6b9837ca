package com.example.medcuida.pro.models;

/**
 * An appointment from "consultas", filled by Firestore's toObject. The id is the document id,
 * set by the caller.
 */
public class Consulta {

    private String id;
    private String pacienteId;
    private String data;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPacienteId() {
        return pacienteId;
    }

    public void setPacienteId(String pacienteId) {
        this.pacienteId = pacienteId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
