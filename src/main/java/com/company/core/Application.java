package com.company.core;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.google.protobuf.util.JsonFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The start of the program: {@code java -jar <jar> request.json}. It reads the request, runs it
 * through the entry of its entry type and prints the status as JSON. The exit code is 1 when the
 * status carries an error.
 */
public final class Application {

    private Application() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar <jar> <request.json>");
            System.exit(2);
        }
        PrimaryProtocol.Status status = run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        System.out.println(JsonFormat.printer().print(status));
        System.exit(status.hasError() ? 1 : 0);
    }

    /**
     * Runs a request given as JSON and returns its status.
     */
    public static PrimaryProtocol.Status run(String requestJson) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder();
            JsonFormat.parser().merge(requestJson, request);
            for (Object entry : context.getBeansWithAnnotation(EntryService.class).values()) {
                if (entry.getClass().getAnnotation(EntryService.class).value().name().equals(request.getEntryType())) {
                    return ((AbstractEntry<?>) entry).run(request.build(), null);
                }
            }
            return error("Unknown entry type \"" + request.getEntryType() + "\"");
        } catch (IOException | RuntimeException ex) {
            return error(String.valueOf(ex.getMessage()));
        }
    }

    private static PrimaryProtocol.Status error(String message) {
        return PrimaryProtocol.Status.newBuilder().setError(PrimaryProtocol.Status.Error.newBuilder()
                .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()).setCode("GENERIC")
                .setMessage(message)).build();
    }
}
