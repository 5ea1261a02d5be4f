package com.dalretix.davantis.interfaces;

/**
 * Implemented by the host; the id says which screen raised the interaction.
 */
public interface OnFragmentInteractionListener {

    /**
     * OnFragmentInteractionListener interface
     * @param id Id de la pantalla
     */
    void onFragmentInteraction(String id);

}
