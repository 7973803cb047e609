/*
 * Stand-in for the socket RPC library, which no registry serves: only the members WordFind calls.
 */
package com.googlecode.protobuf.socketrpc;

public class SocketRpcConnectionFactories {

	public static RpcConnectionFactory createRpcConnectionFactory(String host, int port) {
		return new RpcConnectionFactory(host, port);
	}
}
