/*
 * Sends Microsoft Graph requests and maps their JSON answers onto the entity type T, taken from
 * the subclass's type argument. Every call goes through send, which adds the bearer token when it
 * is absent and repeats 429 and 503 answers. exchange and page turn any error answer that remains
 * into a CommonException built by toException, and parse maps the bytes onto the wanted JavaType.
 * list and bind follow nextLink from page to page, page skips past an item that fails with a
 * server error, and create retries some failures a few more times.
 */
package com.company.office365.outlook.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Graph calls on the entity T with the session's token. A call answered 429 or 503 is sent again
 * after its Retry-After; any other error answer becomes a CommonException whose message holds the
 * Graph error code and message.
 */
public abstract class AbstractOffice365Gate<T> implements Office365Gate<T> {

    /**
     * Counts re-sends after the first answer, so one call makes at most six sends before a 429 or
     * 503 is returned as it is.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Counts the first send too, so create sends at most three times.
     */
    private static final int MAX_CREATION_ATTEMPTS = 3;
    /**
     * Group 1 is "?$skip=" or "&$skip=" and group 2 is its number, so "?$top=10&$skip=20" matches
     * with group 2 equal to 20.
     */
    private static final Pattern SKIP = Pattern.compile("([?&]\\$skip=)(\\d+)");
    /**
     * Every gate instance shares this client, which follows redirects in the usual way and stops
     * trying to connect after 30 seconds.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build();

    private final SessionFactory<?, ?> sessionFactory;
    /**
     * The JavaType of T, used to read single items and to build the page type.
     */
    private final JavaType itemType;

    protected AbstractOffice365Gate(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        Type type = getClass().getGenericSuperclass();
        // Climbs the superclass chain until it reaches AbstractOffice365Gate with its type
        // argument, so a gate that extends a subclass of this one still finds T. For a class
        // MessageGate that extends AbstractOffice365Gate<Message>, the first step already stops,
        // and T is Message.
        while (!(type instanceof ParameterizedType)
                || ((ParameterizedType) type).getRawType() != AbstractOffice365Gate.class) {
            type = ((Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type))
                    .getGenericSuperclass();
        }
        this.itemType = mapper().constructType(((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    protected static ObjectMapper mapper() {
        return ApplicationContextProvider.getObjectMapper();
    }

    protected void addHeaderToken(GateCriteria criteria) {
        // The OAuth2 gate is asked for a token on each call.
        criteria.setHeader(HttpHeaders.AUTHORIZATION, "Bearer "
                + sessionFactory.getGateFactory().getOAuth2Gate().getToken().getAccessToken());
    }

    /**
     * For answers whose body is not T: the body is read into the type the caller names.
     */
    protected <R> ResponseEntity<R> bodyExec(GateCriteria criteria, ParameterizedTypeReference<R> type) {
        return parse(exchange(criteria), mapper().constructType(type.getType()));
    }

    @Override
    public T get(GateCriteria criteria) {
        // An empty answer body yields null.
        return this.<T>parse(exchange(criteria), itemType).getBody();
    }

    @Override
    public List<T> list(GateCriteria criteria) {
        return list(criteria, null, null).getValues();
    }

    @Override
    public ResponseBody<List<T>> list(GateCriteria criteria, Consumer<ResponseBody<List<T>>> callback,
                                      Consumer<SkipItem> callbackSkip) {
        // Holds the values of all pages in order; the returned body carries only these values, not
        // the links of the last page.
        List<T> values = new ArrayList<>();
        GateCriteria next = criteria;
        ResponseBody<List<T>> page = null;
        while (next != null) {
            page = page(next, callbackSkip);
            // The callback sees each page as it arrives, before its values join the total.
            if (callback != null) {
                callback.accept(page);
            }
            values.addAll(page.getValues());
            // The loop ends on the first page that has no nextLink.
            next = page.getNextLink() == null ? null : GateCriteria.create(page.getNextLink());
        }
        return new ResponseBody<List<T>>().setValues(values);
    }

    @Override
    public ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(GateCriteria criteria,
            Consumer<ResponseBody<List<T>>> callback, Consumer<SkipItem> callbackSkip) {
        // Runs the same full listing on another task through SessionUtil.async, named after the
        // criteria path, and wraps it in a ProcessHolder together with the criteria and the
        // session.
        return new ProcessHolder<>(Pair.of(criteria, sessionFactory),
                SessionUtil.async(() -> list(criteria, callback, callbackSkip), "List " + criteria.getPath()));
    }

    @Override
    public IteratorGate<T> bind(GateCriteria criteria) {
        // Reads lazily, one page per call to next(); hasNext turns false once a page comes without
        // a nextLink.
        return new IteratorGate<T>() {
            private GateCriteria next = criteria;
            private String deltaLink;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public List<T> next() {
                ResponseBody<List<T>> page = page(next, null);
                next = page.getNextLink() == null ? null : GateCriteria.create(page.getNextLink());
                // Overwritten on every page, so after the last page it holds that page's delta
                // link.
                deltaLink = page.getDeltaLink();
                return page.getValues();
            }

            @Override
            public String getDeltaLink() {
                return deltaLink;
            }
        };
    }

    /**
     * Sent again, up to three times in all, while the answer is one that needToRetryCreation
     * names.
     */
    @Override
    public T create(GateCriteria criteria) {
        // A criteria still on GET is sent as POST; any other method the caller chose stays.
        if (criteria.getHttpMethod() == HttpMethod.GET) {
            criteria.setHttpMethod(HttpMethod.POST);
        }
        for (int attempt = 1; ; attempt++) {
            ResponseEntity<byte[]> response = send(criteria);
            if (!response.getStatusCode().isError()) {
                return this.<T>parse(response, itemType).getBody();
            }
            if (attempt >= MAX_CREATION_ATTEMPTS || !needToRetryCreation(response.getStatusCode())) {
                throw toException(criteria, response);
            }
            // Waits 1 second after the first failure and 2 seconds after the second; each send
            // inside may also wait out 429 and 503 answers on its own.
            ThreadUtils.sleep(attempt * 1000L);
        }
    }

    /**
     * Graph may refuse an item for a moment after what it depends on was made.
     */
    protected boolean needToRetryCreation(HttpStatusCode statusCode) {
        // Any 5xx, 400 or 404 answer counts; subclasses can override this choice.
        return statusCode.is5xxServerError() || HttpStatus.BAD_REQUEST.equals(statusCode)
                || HttpStatus.NOT_FOUND.equals(statusCode);
    }

    @Override
    public T update(GateCriteria criteria) {
        // GET turns into PATCH, just as create turns it into POST.
        if (criteria.getHttpMethod() == HttpMethod.GET) {
            criteria.setHttpMethod(HttpMethod.PATCH);
        }
        return this.<T>parse(exchange(criteria), itemType).getBody();
    }

    @Override
    public void remove(GateCriteria criteria) {
        // The method is always set to DELETE, whatever the criteria held, and the answer body is
        // dropped.
        exchange(criteria.setHttpMethod(HttpMethod.DELETE));
    }

    /**
     * The URL that reads the same list past the item Graph failed on: its $skip one higher.
     */
    protected String updateUrlWithSkipParameter(String url, com.company.office365.outlook.gate.model.item.Error error) {
        // A URL holding "$skip=20" becomes one with "$skip=21"; a URL without it gets "$skip=1"
        // appended after "?" or "&". The result here always differs from the input, so page always
        // skips; an override that returns the URL unchanged makes page throw instead.
        Matcher matcher = SKIP.matcher(url);
        if (matcher.find()) {
            return matcher.replaceFirst("$1" + (Long.parseLong(matcher.group(2)) + 1));
        }
        return url + (url.contains("?") ? "&" : "?") + "$skip=1";
    }

    /**
     * One page; a page that fails on the server is read again past the failing item when the URL
     * allows it.
     */
    private ResponseBody<List<T>> page(GateCriteria criteria, Consumer<SkipItem> callbackSkip) {
        // Built on each call as ResponseBody<List<T>>.
        JavaType pageType = mapper().getTypeFactory().constructParametricType(ResponseBody.class,
                mapper().getTypeFactory().constructCollectionType(List.class, itemType));
        GateCriteria current = criteria;
        while (true) {
            ResponseEntity<byte[]> response = send(current);
            // Only server errors are skipped. Each one moves $skip on by one more, and the
            // callback is told the failing URL and Graph's message, if there is one.
            if (response.getStatusCode().is5xxServerError()) {
                String url = current.getUri();
                com.company.office365.outlook.gate.model.item.Error error = graphError(response.getBody());
                String skipUrl = updateUrlWithSkipParameter(url, error);
                if (!skipUrl.equals(url)) {
                    if (callbackSkip != null) {
                        callbackSkip.accept(new SkipItem(url, error == null ? null : error.getMessage()));
                    }
                    current = GateCriteria.create(skipUrl);
                    continue;
                }
            }
            // Other errors, and server errors whose URL could not be skipped, end the listing.
            if (response.getStatusCode().isError()) {
                throw toException(current, response);
            }
            ResponseBody<List<T>> page = this.<ResponseBody<List<T>>>parse(response, pageType).getBody();
            // A page without a value array gets an empty list, so callers can add its values
            // without checking for null.
            if (page.getValues() == null) {
                page.setValues(new ArrayList<>());
            }
            return page;
        }
    }

    protected ResponseEntity<byte[]> exchange(GateCriteria criteria) {
        ResponseEntity<byte[]> response = send(criteria);
        if (response.getStatusCode().isError()) {
            throw toException(criteria, response);
        }
        return response;
    }

    /**
     * Sends the request with the token, again after Retry-After while Graph answers 429 or 503.
     */
    protected ResponseEntity<byte[]> send(GateCriteria criteria) {
        // An Authorization header the caller set is kept, and the retries below reuse whatever
        // header this first pass set.
        if (!criteria.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
            addHeaderToken(criteria);
        }
        for (int attempt = 0; ; attempt++) {
            ResponseEntity<byte[]> response = sendOnce(criteria);
            int status = response.getStatusCode().value();
            // Retry-After is read as whole seconds, and 1 second is used when it is absent, so "7"
            // waits 7,000 ms. After the fifth retry the 429 or 503 answer is returned, and
            // toException then maps it to RESOURCE_OVERLOADED.
            if ((status == 429 || status == 503) && attempt < MAX_RETRIES) {
                String retryAfter = response.getHeaders().getFirst(HttpHeaders.RETRY_AFTER);
                getSessionFactory().warn("Graph answered {}, retry after {} s", status, retryAfter);
                ThreadUtils.sleep(retryAfter == null ? 1000L : Long.parseLong(retryAfter.trim()) * 1000L);
                continue;
            }
            return response;
        }
    }

    protected ResponseEntity<byte[]> sendOnce(GateCriteria criteria) {
        HttpHeaders headers = new HttpHeaders();
        // Headers are copied onto a new HttpHeaders each time, so the content type set below never
        // lands in the criteria.
        criteria.getHeaders().forEach(headers::set);
        byte[] body = null;
        try {
            // A file body, for the FILE format or an upload, is read wholly into memory and sent
            // as octet-stream. A byte array goes as it is, any other object is written as JSON,
            // and with no body no content type is sent.
            if (criteria.getBodyFormat() == BodyFormat.FILE || criteria.isUpload() && criteria.getBody() instanceof File) {
                body = Files.readAllBytes(((File) criteria.getBody()).toPath());
                headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            } else if (criteria.getBody() instanceof byte[]) {
                body = (byte[]) criteria.getBody();
                headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            } else if (criteria.getBody() != null) {
                body = mapper().writeValueAsBytes(criteria.getBody());
                headers.setContentType(MediaType.APPLICATION_JSON);
            }
            // A new factory is made per call over the shared client, so a read timeout set here
            // applies to this request only; a value of 0 or less leaves the factory's default.
            JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HTTP_CLIENT);
            if (criteria.getReadTimeout() > 0) {
                factory.setReadTimeout(criteria.getReadTimeout());
            }
            RestTemplate restTemplate = new RestTemplate(factory);
            // Reporting no error makes RestTemplate return 4xx and 5xx answers instead of
            // throwing, so send, page and create can read the status and the body.
            restTemplate.setErrorHandler(new ResponseErrorHandler() {
                @Override
                public boolean hasError(ClientHttpResponse response) {
                    return false;
                }
            });
            return restTemplate.exchange(new RequestEntity<>(body, headers, criteria.getHttpMethod(),
                    URI.create(criteria.getUri())), byte[].class);
        } catch (IOException | ResourceAccessException ex) {
            throw CommonException.build(ex);
        }
    }

    @SuppressWarnings("unchecked")
    protected <R> ResponseEntity<R> parse(ResponseEntity<byte[]> response, JavaType type) {
        byte[] bytes = response.getBody();
        Object body;
        try {
            // InputStream and byte[] targets take the raw bytes; an empty body gives an empty
            // stream or null. Other types are read from JSON, and an empty body gives null.
            if (type.getRawClass() == InputStream.class) {
                body = new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
            } else if (type.getRawClass() == byte[].class) {
                body = bytes;
            } else if (bytes == null || bytes.length == 0) {
                body = null;
            } else {
                body = mapper().readValue(bytes, type);
            }
        } catch (IOException ex) {
            // Malformed JSON becomes a CommonException with the PARSE code.
            throw CommonException.newBuilder().setCode(ExceptionCode.PARSE).setMessage(ex.getMessage()).build();
        }
        // Headers and status are kept from the raw answer.
        return new ResponseEntity<>((R) body, response.getHeaders(), response.getStatusCode());
    }

    private static com.company.office365.outlook.gate.model.item.Error graphError(byte[] body) {
        JsonNode error = errorNode(body);
        try {
            return error == null ? null : mapper().treeToValue(error, com.company.office365.outlook.gate.model.item.Error.class);
        } catch (IOException ex) {
            return null;
        }
    }

    private static JsonNode errorNode(byte[] body) {
        try {
            // Graph reports failures as a JSON object under "error"; a body that is empty, is not
            // JSON or has no such object yields null.
            JsonNode error = body == null || body.length == 0 ? null : mapper().readTree(body).get("error");
            return error == null || !error.isObject() ? null : error;
        } catch (IOException ex) {
            return null;
        }
    }

    protected CommonException toException(GateCriteria criteria, ResponseEntity<byte[]> response) {
        int status = response.getStatusCode().value();
        com.company.office365.outlook.gate.model.item.Error error = graphError(response.getBody());
        // Without a Graph error, the code is the HttpStatus text, such as "404 NOT_FOUND", or
        // "null" for a status Spring does not know, and the message is the raw body read as text.
        String code = error == null ? String.valueOf(HttpStatus.resolve(status)) : error.getCode();
        String message = error == null ? new String(response.getBody() == null ? new byte[0] : response.getBody())
                : error.getMessage();
        // 403, 404, 409 and 410 each get their own code, 429 and 503 get here only once send has
        // used up its retries, and every other status is GENERIC.
        ExceptionCode exceptionCode = status == 403 ? ExceptionCode.FORBIDDEN
                : status == 404 ? ExceptionCode.RESOURCE_NOT_FOUND
                : status == 409 ? ExceptionCode.RESOURCE_MODIFIED
                : status == 410 ? ExceptionCode.RESOURCE_GONE
                : status == 429 || status == 503 ? ExceptionCode.RESOURCE_OVERLOADED : ExceptionCode.GENERIC;
        // The nested innerError object, if there is one, is put into the message as JSON text, and
        // otherwise as null.
        JsonNode innerError = errorNode(response.getBody()) == null ? null : errorNode(response.getBody()).get("innerError");
        return CommonException.newBuilder().setCode(exceptionCode)
                .setMessage(String.format("Graph answered %d to %s %s: code=%s, message=%s, innerError=%s", status,
                        criteria.getHttpMethod(), criteria.getUri(), code, message, innerError))
                .build();
    }
}
