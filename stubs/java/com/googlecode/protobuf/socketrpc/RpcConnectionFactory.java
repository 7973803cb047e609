/*
 * Stand-in for the socket RPC library, which no registry serves: only the members WordFind calls.
 * Each call opens one TCP connection and sends the service's full name and the method's name
 * (writeUTF), then the request's length and bytes; the reply is true with the response's length
 * and bytes, or false with an error text.
 */
package com.googlecode.protobuf.socketrpc;

import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Opens a connection to one host and port for each call.
 */
public class RpcConnectionFactory {
	private final String host;
	private final int port;

	RpcConnectionFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	Message call(MethodDescriptor method, Message request, Message responsePrototype) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(method.getService().getFullName());
			out.writeUTF(method.getName());
			byte[] bytes = request.toByteArray();
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (!in.readBoolean()) {
				throw new IOException(in.readUTF());
			}
			byte[] response = new byte[in.readInt()];
			in.readFully(response);
			return responsePrototype.getParserForType().parseFrom(response);
		}
	}
}
