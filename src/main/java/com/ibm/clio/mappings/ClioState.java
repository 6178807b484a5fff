package com.ibm.clio.mappings;

/**
 * The state of a mapping as the GUI sees it. MappingState is the state in use.
 */
public abstract class ClioState {

    protected ClioState() {
    }

} // ClioState
