package com.hp.marykay.webview;

import android.util.Log;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpServer extends Thread {

    private Socket sock; // Working variables
    private ServerSocket ss;
    static String docroot = ".";
    static String TAG = "HttpServer";

    // Serves the given content to a single client connecting on the given port.
    public HttpServer(int port, byte[] byteContent) {

        try { // Create a ServerSocket to
            ss = new ServerSocket(port); // listen on the given port,
        } catch (IOException e) { // unless an exception occurs.
            // On failure the constructor returns with ss and sock left null.
            Log.i(TAG, "Could not open socket on port " + port);
            return;
        }

        try {
            System.err.println("Waiting for connection on port " + port);
            // Blocks the calling thread until one client connects, all inside the constructor;
            // run() is never overridden, so starting this Thread does nothing further.
            sock = ss.accept(); // Wait for a connection.
            // When we get one, display it and send out HTTP response 
            System.err.println("Client connection from " + sock.getRemoteSocketAddress());

            PrintStream ps = new PrintStream(sock.getOutputStream());
            sendFile(ps, byteContent); // Send them the content.
        } catch (IOException e) {
            // If anything goes wrong, print an error message.
            System.err.println("Cannot accept connection");
        } finally {
            try {
                ss.close(); // Release the listening port.
            } catch (IOException e) {
            }
        }
    }

    // Send the given content to the client
    void sendFile(PrintStream s, byte[] byteContent) {

        try {
            s.print("HTTP/1.0 200 OK\r\n"); // Response code

            s.print("Server: WebtechHttpServer/1.0\r\n");
            s.print("Content-type: text/plain\r\n");
            // The headers carry no Content-length, so the client finds the end of the body only
            // when the stream is closed below.
            s.print("\r\n"); // HTTP headers end with a blank line.
            s.write(byteContent);
            // Closing the PrintStream also closes the socket's output stream, ending the single
            // response; the ServerSocket is closed afterwards by the constructor.
            s.close(); // Close the socket.
        } catch (IOException e) { // Ignore IOExceptions.
        }
    }

}
