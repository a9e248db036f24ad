package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Filter that provides a special on-the-fly router from JS files
 * (previously compressed via the build process) to the corresponding .gz file.
 * This filter will return the uncompressed version to requests that don't have
 * an {@code Accept-Encoding} header that includes "gzip".  CSS files are
 * always passed through uncompressed.</p>
 */
public class GzipFilter implements Filter
{
    /** CSS file extension */
    private static final String CSS_EXTENSION = ".css";

    /** JS file extension */
    private static final String JS_EXTENSION = ".js";


    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void
    init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void
    doFilter(ServletRequest request, ServletResponse response,
             FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The extension is judged on the full request URL, which includes scheme and host but not
        // the query string.
        String path = httpRequest.getRequestURL().toString();
        String fileExtension = getFileExtension(path);
        switch(fileExtension) {
            case CSS_EXTENSION: // Route to the uncompressed file for CSS
                chain.doFilter(request, httpResponse);
                break;
            case JS_EXTENSION:  // Route to .gz file if the browser supports it
                if (acceptsGzipEncoding(httpRequest)) {
                    // The header is set before forwarding so the browser decodes the
                    // pre-compressed body. The forward then serves the ".gz" resource in place of
                    // the requested file.
                    httpResponse.setHeader("Content-Encoding",
                            "gzip");
                    httpRequest.getRequestDispatcher(
                            getNewPath(httpRequest.getRequestURL().toString()))
                            .forward(httpRequest, response);
                } else {
                    chain.doFilter(request, httpResponse);
                }
                break;
            default:
                chain.doFilter(request, httpResponse); // For any other unknown extensions
        }
    }

    /**
     * Case-insensitive substring test on Accept-Encoding. A missing header means no gzip.
     */
    private boolean acceptsGzipEncoding(HttpServletRequest httpRequest)
    {
        String encoding = httpRequest.getHeader("Accept-Encoding");
        return encoding != null &&
                encoding.toLowerCase().contains("gzip");
    }

    /**
     * ".css" anywhere in the URL counts, not only at the end, so "/a.css/x.js" is treated as CSS.
     */
    private String getFileExtension(String path)
    {
        if (path.contains(CSS_EXTENSION)) return CSS_EXTENSION;
        else return JS_EXTENSION;
    }

    private String getNewPath(String uri)
    {
        StringBuilder sb = new StringBuilder(
                uri.substring(
                (uri.indexOf(ConfigProperty.htmlCcappsFilePath)),
                uri.length()));
        sb.append(".gz");
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy()
    {
        // do nothing
    }
}
