/*
 * Stand-in for the socket RPC library, which no registry serves: only the members WordFind calls.
 */
package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

/**
 * Holds the last failure's text. Calls cannot be cancelled.
 */
public class SocketRpcController implements RpcController {
	private volatile String failure;

	public void reset() {
		failure = null;
	}

	public boolean failed() {
		return failure != null;
	}

	public String errorText() {
		return failure;
	}

	public void startCancel() {
	}

	public void setFailed(String reason) {
		failure = reason;
	}

	public boolean isCanceled() {
		return false;
	}

	public void notifyOnCancel(RpcCallback<Object> callback) {
	}
}
