/*
 * Reply record, extending WSBase, whose only content is the list of per-document product groups;
 * the list stays null until setDocumentData is called.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * Reply listing the store products, grouped by document.
 */
public class InAppProductsMetadata extends WSBase {

    private List<DocumentProductData> documentData;

    public List<DocumentProductData> getDocumentData() {
        return documentData;
    }

    public void setDocumentData(List<DocumentProductData> documentData) {
        this.documentData = documentData;
    }
}
