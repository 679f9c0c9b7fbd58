/*
 * Answers a client's request for a file below ProxyServer.rootFolder with either a 404 or a 200
 * carrying Content-Type, Content-Length and the file's bytes. The handler writes the common
 * headers after each status line.
 */
package com.solrator.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Serves the files under ProxyServer's root folder to a ClientHandler, with the content type
 * that the MIME types table gives the file's extension. Requests outside the root folder, and
 * files that are not there, are answered 404.
 */
final class CMPConfig implements HttpConstants {

    private final ClientHandler handler;

    CMPConfig(final ClientHandler handler) {
        this.handler = handler;
    }

    void serveFile(final String requestedResource, final PrintStream out, final String requestLine)
            throws IOException {
        String name = requestedResource;
        // Only the part before the first '?' names the file, so "/docs/a.html?x=1" looks up
        // "/docs/a.html".
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Both paths are made canonical before the prefix check, so '..' steps are resolved first.
        // A request such as "/../x" resolves outside root and is answered 404, as is a directory.
        final File root = ProxyServer.rootFolder.getCanonicalFile();
        final File file = new File(root, name).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            if (ProxyServer.messageTrace > 1) {
                ProxyServer.log("Not found: " + requestLine);
            }
            out.print("HTTP/1.0 404 Not Found");
            handler.writeHeaders(out);
            out.write(ClientHandler.CRLF);
            out.flush();
            return;
        }
        final String fileName = file.getName();
        final int dot = fileName.lastIndexOf('.');
        // The lookup key is the text after the last dot, and a name without a dot looks up "". An
        // extension missing from the table gets content/unknown.
        final String type = ProxyServer.mimeTypes.getProperty(dot < 0 ? "" : fileName.substring(dot + 1),
                "content/unknown");
        out.print("HTTP/1.0 200 OK");
        handler.writeHeaders(out);
        out.print("Content-Type: " + type);
        out.write(ClientHandler.CRLF);
        out.print("Content-Length: " + file.length());
        out.write(ClientHandler.CRLF);
        out.write(ClientHandler.CRLF);
        // Content-Length was taken from file.length() before the copy. The body goes out in
        // 4096-byte chunks, and the file is closed even if writing fails.
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.flush();
    }
}
