package com.dalretix.davantis.interfaces;

/**
 * Implemented by the host to learn which fragment position has attached.
 */
public interface OnFragmentAttachedListener {

    /**
     * @param index Index de la posicion del fragmento
     */
    void onFragmentAttached(int index);

}
