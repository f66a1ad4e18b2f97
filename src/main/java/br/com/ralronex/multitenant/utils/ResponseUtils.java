/*
 * Writes an error as a JSON body holding the numeric status, its reason phrase and a message;
 * FORBIDDEN gives status 403 and error Forbidden.
 */
package br.com.ralronex.multitenant.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public final class ResponseUtils {

    private ResponseUtils() {}

    public static void sendError(HttpServletResponse response, ObjectMapper objectMapper,
            HttpStatus status, String message) throws IOException {
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // Must be set before getWriter is called, because afterwards the writer's encoding can no
        // longer change.
        response.setCharacterEncoding("UTF-8");
        objectMapper.writeValue(response.getWriter(), new ErrorBody(status.value(), status.getReasonPhrase(), message));
    }

    record ErrorBody(int status, String error, String message) {
    }
}
