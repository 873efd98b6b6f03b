/*
 * Sugar ORM record of the user. SystemConfiguration keeps one instance in memory as the session,
 * and clearDatabase deletes every stored row along with it. tipo holds the server's user type, for
 * example "P" in a successful login reply.
 */
package br.com.solrivan.projeto360.v2.models;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * The logged-in user; internalId is the server's id, sincronizadoEm the last sync time.
 */
public class Usuario extends SugarRecord {

    private int internalId;
    private String nome;
    private String tipo;
    /**
     * Not filled in by the login flow shown; the stored-user helper sets a fixed value so the
     * stored data does not depend on the clock.
     */
    private Date sincronizadoEm;

    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Date getSincronizadoEm() {
        return sincronizadoEm;
    }

    public void setSincronizadoEm(Date sincronizadoEm) {
        this.sincronizadoEm = sincronizadoEm;
    }
}
