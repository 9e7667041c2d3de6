/*
 * Fallback IO priority for systems without support. isSupported returns false and every other
 * method throws UnsupportedOperationException, so callers must check isSupported before they query
 * or change the mode.
 */
package com.jalvelio.agentservice.process;

class NoIoPriority implements IoPriority {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isNormal() {
        throw new UnsupportedOperationException("io priority not supported");
    }

    @Override
    public boolean isBackground() {
        throw new UnsupportedOperationException("io priority not supported");
    }

    @Override
    public void beginBackground() {
        throw new UnsupportedOperationException("io priority not supported");
    }

    @Override
    public void endBackground() {
        throw new UnsupportedOperationException("io priority not supported");
    }
}
