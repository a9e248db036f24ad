// Stand-in for the media-server client's remote-call callback (com.lanvadex.fcs.common), for this project:
// asked for a method that the server calls and the sink does not have.
package com.lanvadex.fcs.common;

public interface OnRemoteCallHandler
{
    Object onResolve(String methodName, Object[] args) throws NoSuchMethodException;
}
