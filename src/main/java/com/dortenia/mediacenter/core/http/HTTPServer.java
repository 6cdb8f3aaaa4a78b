/*
 * Runs a blocking HTTP server on Apache HttpCore. start binds a server socket to a free port of
 * the host interface and starts an accept thread, which hands each connection to a cached pool of
 * daemon workers. Each worker serves requests on its connection through the interceptor list, the
 * handler the mapper picks and fixed response processors, until the connection closes or the
 * server stops. stop clears the thread field both loops poll, then closes the listening socket and
 * open connections and shuts the pool down. sendFile helps handlers answer with a file or a byte
 * range of it.
 */
package com.dortenia.mediacenter.core.http;

import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.UPnP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerMapper;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * A blocking HTTP server on Apache HttpCore, bound to the host interface. It accepts the UPnP
 * methods (NOTIFY, SUBSCRIBE, UNSUBSCRIBE) besides the usual ones, runs the request interceptors
 * added at any time, and after each response runs the Runnable a handler left in the context
 * under {@link #AFTER_RESPONSE}.
 */
public class HTTPServer implements Runnable {
    public static final String AFTER_RESPONSE = "mediacenter.afterResponse";

    /**
     * POST, PUT and NOTIFY become entity-enclosing so HttpCore reads their body; any other method,
     * SUBSCRIBE and UNSUBSCRIBE included, is parsed without one.
     */
    private static final HttpRequestFactory REQUEST_FACTORY = new HttpRequestFactory() {
        @Override
        public HttpRequest newHttpRequest(RequestLine requestLine) {
            String method = requestLine.getMethod();
            if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)
                    || "NOTIFY".equalsIgnoreCase(method)) {
                return new BasicHttpEntityEnclosingRequest(requestLine);
            }
            return new BasicHttpRequest(requestLine);
        }

        @Override
        public HttpRequest newHttpRequest(String method, String uri) {
            // Goes through the request-line overload so both paths choose the same request class.
            return newHttpRequest(new BasicHttpRequest(method, uri).getRequestLine());
        }
    };

    /**
     * Matches a single range with a start, e.g. "bytes=100-" or "bytes=100-199"; suffix ranges
     * like "bytes=-500" and range lists do not match and get the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Copy-on-write, so interceptors can be added while workers iterate without locking.
     */
    private final List<HttpRequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<HttpRequestInterceptor>();

    private final HttpProcessor responseProcessor = new ImmutableHttpProcessor(new ResponseDate(),
            new ResponseServer(UPnP.getServerName()), new ResponseContent(), new ResponseConnControl());

    /**
     * The request side runs the mutable interceptor list, the response side the fixed date,
     * server, content and connection-control processors.
     */
    private final HttpProcessor processor = new HttpProcessor() {
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            for (HttpRequestInterceptor interceptor : requestInterceptors) {
                interceptor.process(request, context);
            }
        }

        @Override
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            responseProcessor.process(response, context);
        }
    };

    /**
     * Open client sockets, kept so stop can close them and unblock workers waiting on reads.
     */
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

    private volatile HttpRequestHandlerMapper handlerMapper;

    private ServerSocket serverSocket;

    private ExecutorService workers;

    /**
     * Volatile because stop clears it from another thread while the accept and worker loops poll
     * it.
     */
    private volatile Thread thread;

    public HTTPServer(HttpRequestHandlerMapper handlerMapper) {
        this.handlerMapper = handlerMapper;
    }

    public void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
    }

    public int getPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    public boolean start() {
        try {
            // Port 0 picks a free port, read back by getPort; the backlog is 50.
            serverSocket = new ServerSocket(0, 50, HostInterface.getInetAddress());
        } catch (IOException e) {
            return false;
        }
        // Daemon threads, so open connections do not keep the JVM alive.
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread worker = new Thread(runnable, "HTTPServer worker");
            worker.setDaemon(true);
            return worker;
        });
        thread = new Thread(this, "HTTPServer/" + getPort());
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void stop() {
        // Cleared first so the loops see the stop before the closes below break their blocking
        // calls.
        thread = null;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closed already
        }
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
        if (workers != null) {
            // shutdownNow interrupts running workers and makes later execute calls throw
            // RejectedExecutionException, which the accept loop handles.
            workers.shutdownNow();
        }
    }

    @Override
    public void run() {
        // The handler is looked up per request through the volatile mapper field.
        HttpService service = new HttpService(processor, DefaultConnectionReuseStrategy.INSTANCE,
                DefaultHttpResponseFactory.INSTANCE, request -> handlerMapper.lookup(request));
        // Ends when stop clears the field; an accept failure, including the one closing the server
        // socket causes, also ends it.
        while (thread == Thread.currentThread()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            // Registered before the hand-off so stop can close it even before its worker starts.
            connections.add(socket);
            try {
                workers.execute(() -> serve(service, socket));
            } catch (RejectedExecutionException e) {
                // the server stops: the connection is dropped
                connections.remove(socket);
                try {
                    socket.close();
                } catch (IOException closeError) {
                    // closed already
                }
                return;
            }
        }
    }

    private void serve(HttpService service, Socket socket) {
        // 8 KiB buffers; the parser factory makes the connection build requests through
        // REQUEST_FACTORY.
        DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024, 8 * 1024, null,
                null, null, null, null, new DefaultHttpRequestParserFactory(null, REQUEST_FACTORY), null);
        try {
            connection.bind(socket);
            // Each request gets a fresh context, so an AFTER_RESPONSE Runnable runs once, for the
            // request that set it, after handleRequest has written the response.
            while (connection.isOpen() && thread != null) {
                HttpContext context = new BasicHttpContext();
                service.handleRequest(connection, context);
                Runnable afterResponse = (Runnable) context.getAttribute(AFTER_RESPONSE);
                if (afterResponse != null) {
                    afterResponse.run();
                }
            }
        } catch (IOException | HttpException e) {
            // the peer closed the connection or sent a malformed request
        } finally {
            // Runs however the loop ended: the socket is deregistered and the connection shut
            // down.
            connections.remove(socket);
            try {
                connection.shutdown();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /**
     * Answers with the whole file, or the part "Range: bytes=N-" or "bytes=N-M" asks for, as the
     * given content type (application/octet-stream when null).
     */
    public static void sendFile(File file, String contentType, HttpRequest request, HttpResponse response)
            throws IOException {
        long length = file.length();
        long start = 0;
        // The end is inclusive: a 1000-byte file gives 0-999, an empty one -1, so any range on it
        // fails.
        long end = length - 1;
        Header range = request.getFirstHeader("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.getValue().trim());
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (matcher.group(2).length() > 0) {
                // An end past the file is clamped, e.g. bytes=900-2000 on a 1000-byte file serves
                // 900-999.
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                response.setHeader("Content-Range", "bytes */" + length);
                return;
            }
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        AbstractHttpEntity entity;
        // HEAD gets a length-only entity, so its headers match a GET without opening the file.
        if ("HEAD".equals(request.getRequestLine().getMethod())) {
            entity = new BasicHttpEntity();
            ((BasicHttpEntity) entity).setContentLength(end - start + 1);
        } else {
            FileInputStream in = new FileInputStream(file);
            // The stream starts at start and the entity sends end - start + 1 bytes, e.g.
            // bytes=100-199 sends 100.
            in.getChannel().position(start);
            entity = new InputStreamEntity(in, end - start + 1);
        }
        entity.setContentType(contentType == null ? "application/octet-stream" : contentType);
        response.setHeader("Accept-Ranges", "bytes");
        response.setEntity(entity);
    }
}
