/*
 * Stores one image of a project as a Sugar ORM record, tied to its Projeto through the projeto
 * field. SystemConfiguration.setSelectedProject loads a project's images by that link and, without
 * a network, keeps only those whose offline flag is set. internalId holds the server's image id,
 * which the download keys its file name on.
 */
package br.com.solrivan.projeto360.v2.models;

import com.orm.SugarRecord;

/**
 * A panorama of a project. Once downloaded it is offline and path is its local file.
 */
public class Imagem extends SugarRecord {

    private int internalId;
    private String descricao;
    private String thumb;
    private String path;
    /**
     * Stored as a reference to the project's row, which is why lookups match the projeto column
     * against the project's Sugar id (getId), not its internalId.
     */
    private Projeto projeto;
    /**
     * False until a download succeeds; it is the only thing the offline image list filters on.
     */
    private boolean offline;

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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProjeto(Projeto projeto) {
        this.projeto = projeto;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
