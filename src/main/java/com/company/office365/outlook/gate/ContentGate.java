package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;

import java.io.InputStream;

import org.springframework.core.ParameterizedTypeReference;

/**
 * Raw Graph calls: content as a stream, and requests whose answer has its own type, such as
 * $batch.
 */
public class ContentGate extends AbstractOffice365Gate<InputStream> {

    public ContentGate(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    public <R> R exec(GateCriteria criteria, ParameterizedTypeReference<R> type) {
        return bodyExec(criteria, type).getBody();
    }
}
