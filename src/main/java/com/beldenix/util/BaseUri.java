/*
 * Filter node that carries a content URI and, when prepared, copies it onto the node passed as
 * base.
 */
package com.beldenix.util;

import android.net.Uri;

class BaseUri extends QueryFilter {

    protected BaseUri(Uri baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    protected void prepare(QueryFilter base)
    {
         base.baseUri = baseUri;
    }
}
