/*
 * Static readers, each a single getter on the session's request message. As generated protobuf
 * getters, an unset singular field gives its default (false, 0, an empty string or a default
 * message) rather than null.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.List;

/**
 * Readers of the session's request.
 */
public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    public static boolean isEnabledTeamsExportApi(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getTeamsExportApi();
    }

    public static boolean isCbtEnabled(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getCbt();
    }

    /**
     * All flags come back packed in one int; an unset field reads as 0.
     */
    public static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getFlags();
    }

    /**
     * The savepoint message whose id RepositoryUtil looks up in the repository.
     */
    public static BackupProtocol.RecoveryPoint getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getSourceSavepoint();
    }

    /**
     * Reads one element of a repeated field of the request; an index outside its size throws
     * IndexOutOfBoundsException.
     */
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> sessionFactory, int index) {
        return sessionFactory.getRequest().getSourceMailbox(index);
    }

    public static OlrProtocol.ExchangeList getExchangeList(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getList();
    }

    public static OlrProtocol.ExchangeSearch getSearch(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getSearch();
    }

    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> sessionFactory) {
        // An empty list when the request carries no exports.
        return sessionFactory.getRequest().getExportsList();
    }

    public static String getRecoveryType(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecoveryType();
    }

    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getOverwriteBehavior();
    }

    /**
     * Flags of a recovery as "name=value;name=value".
     */
    public static String getAdditionalParams(SessionFactory<?, ?> sessionFactory) {
        // An empty string when the request sets no flags.
        return sessionFactory.getRequest().getAdditionalParams();
    }

    /**
     * Where a custom recovery goes: "teamEid" or "teamEid/channelEid".
     */
    public static String getRecoveryTarget(SessionFactory<?, ?> sessionFactory) {
        return sessionFactory.getRequest().getRecoveryTarget();
    }
}
