/*
 * Stand-in for the socket RPC library, which no registry serves: only the members WordFind calls.
 */
package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.concurrent.Executor;

public class RpcChannels {

	/**
	 * Any failure is recorded on the controller and thrown as a ServiceException.
	 */
	public static BlockingRpcChannel newBlockingRpcChannel(final RpcConnectionFactory factory) {
		return new BlockingRpcChannel() {
			public Message callBlockingMethod(MethodDescriptor method, RpcController controller,
					Message request, Message responsePrototype) throws ServiceException {
				try {
					return factory.call(method, request, responsePrototype);
				} catch (IOException e) {
					controller.setFailed(String.valueOf(e.getMessage()));
					throw new ServiceException(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Runs each call on the executor. On failure the controller records it and the callback gets
	 * null.
	 */
	public static RpcChannel newRpcChannel(final RpcConnectionFactory factory, final Executor executor) {
		return new RpcChannel() {
			public void callMethod(final MethodDescriptor method, final RpcController controller,
					final Message request, final Message responsePrototype, final RpcCallback<Message> done) {
				executor.execute(new Runnable() {
					public void run() {
						Message response = null;
						try {
							response = factory.call(method, request, responsePrototype);
						} catch (IOException e) {
							controller.setFailed(String.valueOf(e.getMessage()));
						}
						done.run(response);
					}
				});
			}
		};
	}
}
