/*
 * Sugar ORM record of a project, loaded in bulk into SystemConfiguration.projects by
 * configureProjectList and owning Imagem rows through their projeto column. Its Sugar row id
 * (getId) is separate from internalId, and image lookups use the row id.
 */
package br.com.solrivan.projeto360.v2.models;

import com.orm.SugarRecord;

/**
 * A 360 project; internalId is the server's id and imagem the path of its cover.
 */
public class Projeto extends SugarRecord {

    private int internalId;
    private String descricao;
    private String imagem;
    /**
     * Set on its own, not derived from the stored Imagem rows; the test helper that stores
     * projects sets it to the number of images it creates.
     */
    private int numberOfImages;

    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public void setNumberOfImages(int numberOfImages) {
        this.numberOfImages = numberOfImages;
    }
}
