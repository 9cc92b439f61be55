/*
 * Builds unchecked exceptions through a Builder holding id, code, description, message and cause;
 * the private constructor copies those, so every instance comes from Builder.build(). Static
 * factories cover a plain or formatted message, wrapping another throwable and an UNSUPPORTED
 * code. Unless set, the code is GENERIC and the id is 0.
 */
package com.company.product.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The one exception of the program: an error id for the controller, a code, a message and an
 * optional description.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final ExceptionCode code;
    private final String description;

    private CommonException(Builder builder) {
        super(builder.message, builder.cause);
        this.id = builder.id;
        this.code = builder.code;
        this.description = builder.description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static CommonException build(String message) {
        return newBuilder().setMessage(message).build();
    }

    /**
     * A call with only a string picks the one-argument overload, so a message containing % is
     * never formatted there.
     */
    public static CommonException build(String format, Object... args) {
        return build(String.format(format, args));
    }

    /**
     * Wraps a throwable; a CommonException is returned as it is.
     */
    public static CommonException build(Throwable throwable) {
        if (throwable instanceof CommonException) {
            return (CommonException) throwable;
        }
        // String.valueOf turns a null message into the text "null"; the cause goes straight into
        // the field because Builder has no setter for it.
        Builder builder = newBuilder().setMessage(String.valueOf(throwable.getMessage()));
        builder.cause = throwable;
        return builder.build();
    }

    public static CommonException unsupported(Object... args) {
        // Arguments are joined by spaces, null as "null": unsupported("type", 3) gives the message
        // "Unsupported type 3".
        return newBuilder().setCode(ExceptionCode.UNSUPPORTED)
                .setMessage("Unsupported " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")))
                .build();
    }

    /**
     * Marks a failure that the caller chose to survive.
     */
    public static void ignore(Throwable throwable) {
        // Only prints to standard error; nothing is rethrown or logged elsewhere.
        System.err.println("Ignored: " + throwable);
    }

    public int getId() {
        return id;
    }

    public ExceptionCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private int id;
        private ExceptionCode code = ExceptionCode.GENERIC;
        private String description;
        private String message;
        private Throwable cause;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CommonException build() {
            return new CommonException(this);
        }
    }
}
