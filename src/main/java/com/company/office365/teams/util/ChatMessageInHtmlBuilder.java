/*
 * Builds an HTML export of a Teams channel conversation as text fragments that callers must join
 * in order. generateMessageFileHeader opens the page and leaves the background-canvas,
 * main-content and content-list divs open. Callers then append generateDateSeparator and
 * generateMessage output, and generateMessageFileFooter closes exactly those three divs plus body
 * and html. Each message renders its post and then its replies through one shared body renderer,
 * which emits the author, date, optional subject, body and attachments. Attachment content is
 * parsed as JSON when possible and falls back to the raw text otherwise.
 */
package com.company.office365.teams.util;

import com.company.core.ApplicationContextProvider;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.ResourceUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.XmlUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChatMessageInHtmlBuilder {
    private static final String NEW_LINE = "\n";
    /**
     * Deeper indentation constants are built by repeating TAB_1, so each level nests the emitted
     * markup one step further.
     */
    private static final String TAB_1 = StringUtils.repeat(2, " ");
    private static final String TAB_2 = StringUtils.repeat(2, TAB_1);
    private static final String TAB_3 = StringUtils.repeat(3, TAB_1);
    private static final String TAB_4 = StringUtils.repeat(4, TAB_1);
    private static final String TAB_5 = StringUtils.repeat(5, TAB_1);
    private static final String TAB_6 = StringUtils.repeat(6, TAB_1);
    private static final String TAB_7 = StringUtils.repeat(7, TAB_1);
    private static final String TAB_8 = StringUtils.repeat(8, TAB_1);
    /**
     * The patterns use quoted literals. The full form gives weekday, day, month, year, the word
     * "at", 24-hour time and the zone offset after "UTC". The post date uses a 12-hour clock with
     * an AM/PM marker.
     */
    private static final String FULL_DATE_TIME_FORMAT = "EEE, dd MMM yyyy 'at' HH:mm '(UTC' Z')'";
    private static final String DATE_TIME_FORMAT = "MM/dd/yy hh:mm a";
    private static final String DAY_FORMAT = "EEE, dd MMM yyyy";
    /**
     * Inline data URI that serves as the source for every icon placeholder and for attachment link
     * icons, so the export needs no separate image files.
     */
    private static final String IMAGE_BASE_SRC = "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
    private static final String IMAGE_BASE = "<img src='" + IMAGE_BASE_SRC + "'/>";

    /**
     * JSON keys that generateMessageAttachment looks up, in this order of precedence, when an
     * attachment's content parses as a map.
     */
    private static final String ATTACHMENT_CONTENT_TEXT_KEY = "text";
    private static final String ATTACHMENT_CONTENT_SECTIONS_KEY = "sections";
    private static final String ATTACHMENT_ACTIVITY_SUBTITLE_KEY = "activitySubtitle";
    private static final String ATTACHMENT_ACTIVITY_TEXT_KEY = "activityText";
    private static final String ATTACHMENT_ORIGINAL_MESSAGE_CONTENT_KEY = "originalMessageContent";
    /**
     * Any attachment whose content contains this marker is left out of the export entirely.
     */
    private static final String ATTACHMENT_VIDEO_TAG = "<video";

    /**
     * Read once, when the class is initialized, and inlined into the style element of every
     * generated header.
     */
    private static final String CSS_STYLE_TEMPLATE = FileUtils.readAll(ResourceUtils.read("templates/chat-messages.css"));

    /**
     * Formats the time with hyphens between hours, minutes and seconds, following the pattern
     * "Posts yyyy-MM-dd HH-mm-ss".
     */
    public static String generatePostTabName(Timestamp processedDate) {
        return "Posts " + DatetimeUtils.format(processedDate, "yyyy-MM-dd HH-mm-ss");
    }

    public static String generateMessageFileHeader(String teamName, String channelName, Timestamp now) {
        return "<!DOCTYPE html>" + NEW_LINE +
            "<html>" + NEW_LINE +
            "<head>" + NEW_LINE +
            TAB_1 + "<meta name='viewport' charset='UTF-8' content='width=device-width, initial-scale=1'/>" + NEW_LINE +
            TAB_1 + "<style type='text/css'>" + NEW_LINE + CSS_STYLE_TEMPLATE + NEW_LINE + TAB_1 + "</style>" + NEW_LINE +
            "</head>" + NEW_LINE +
            "<body>" + NEW_LINE +
            TAB_1 + "<div class='conversation-header'>" + NEW_LINE +
            TAB_2 + "<div class='conversation-header-icon'>" + NEW_LINE +
            TAB_3 + IMAGE_BASE + NEW_LINE +
            TAB_2 + "</div>" + NEW_LINE +
            TAB_2 + "<!-- Product name -->" + NEW_LINE +
            TAB_2 + "<div class='conversation-header-title'>" + NEW_LINE +
            TAB_3 + IMAGE_BASE + NEW_LINE +
            TAB_3 + "<p>" + "Example Object Recovery for Microsoft 365" + "</p>" + NEW_LINE +
            TAB_2 + "</div>" + NEW_LINE +
            TAB_2 + "<div class='conversation-header-date'>" + NEW_LINE +
            TAB_3 + "<p>" + DatetimeUtils.format(now, FULL_DATE_TIME_FORMAT) + "</p>" + NEW_LINE +
            TAB_2 + "</div>" + NEW_LINE +
            TAB_1 + "</div>" + NEW_LINE +
            TAB_1 + "<div class='background-canvas'>" + NEW_LINE +
            TAB_2 + "<div class='main-content'>" + NEW_LINE +
            generateTeamChannelInfo(teamName, channelName) +
            TAB_3 + "<div class='content-list'>" + NEW_LINE;
    }

    /**
     * Team and channel names are set as DOM attribute and text values rather than concatenated
     * into the markup, so XmlUtils.nodeToString decides how their characters are written out.
     */
    private static String generateTeamChannelInfo(String teamName, String channelName) {
        Element teamNameNode = XmlUtils.createElement("span");
        teamNameNode.setAttribute("title", teamName);
        teamNameNode.setTextContent(teamName);

        Element channelNameNode = XmlUtils.createElement("span");
        channelNameNode.setAttribute("id", "channel-title");
        channelNameNode.setAttribute("title", channelName);
        channelNameNode.setTextContent(channelName);

        return TAB_3 + "<div class='content-info'>" + NEW_LINE +
            TAB_4 + "<div class='team-info row'>" + NEW_LINE +
            TAB_5 + IMAGE_BASE + NEW_LINE +
            TAB_5 + "<!-- Team name -->" + NEW_LINE +
            TAB_5 + XmlUtils.nodeToString(teamNameNode) +
            TAB_4 + "</div>" + NEW_LINE +
            TAB_4 + "<div class='team-info-separator'>" + NEW_LINE +
            TAB_5 + IMAGE_BASE + NEW_LINE +
            TAB_4 + "</div>" + NEW_LINE +
            TAB_4 + "<div class='channel-info row'>" + NEW_LINE +
            TAB_5 + IMAGE_BASE + NEW_LINE +
            TAB_5 + "<!-- Channel name -->" + NEW_LINE +
            TAB_5 + XmlUtils.nodeToString(channelNameNode) +
            TAB_4 + "</div>" + NEW_LINE +
            TAB_3 + "</div>" + NEW_LINE;
    }

    public static String generateDateSeparator(Timestamp processedDate) {
        return TAB_4 + "<div class='date-separator'>" + NEW_LINE +
            TAB_5 + "<span>" + DatetimeUtils.format(processedDate, DAY_FORMAT) + "</span>" + NEW_LINE +
            TAB_4 + "</div>" + NEW_LINE;
    }

    /**
     * Wraps the post and its replies in one conversation div. The replies div is emitted only when
     * the list is non-null and non-empty. Each reply goes through generateMessageBody, which never
     * reads getReplies, so replies of replies are not rendered.
     */
    public static String generateMessage(ChatMessage chatMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append(TAB_4).append("<div class='conversation'>").append(NEW_LINE);
        sb.append(TAB_5).append("<div class='post'>").append(NEW_LINE);
        sb.append(generateMessageBody(chatMessage));
        sb.append(TAB_5).append("</div>").append(NEW_LINE);

        if (!CollectionUtils.isEmpty(chatMessage.getReplies())) {
            sb.append(TAB_5).append("<div class='replies'>").append(NEW_LINE);

            for (ChatMessage reply : chatMessage.getReplies()) {
                sb.append(TAB_6).append("<div class='reply'>").append(NEW_LINE);
                sb.append(generateMessageBody(reply));
                sb.append(TAB_6).append("</div>").append(NEW_LINE);
            }

            sb.append(TAB_5).append("</div>").append(NEW_LINE);
        }

        sb.append(TAB_4).append("</div>").append(NEW_LINE);
        return sb.toString();
    }

    private static String generateMessageBody(ChatMessage chatMessage) {
        // The author name is placed in both the title attribute and the text of a DOM span.
        String author = TeamsUtil.getChatMessageAuthorName(chatMessage);

        Element authorNode = XmlUtils.createElement("span");
        authorNode.setAttribute("class", "post-author");
        authorNode.setAttribute("title", author);
        authorNode.setTextContent(author);

        return TAB_6 + "<!-- Author -->" + NEW_LINE +
            TAB_6 + "<div  class='post-title'>" + NEW_LINE +
            TAB_7 + XmlUtils.nodeToString(authorNode) +
            TAB_7 + "<span class='post-date'>" +
            DatetimeUtils.format(chatMessage.getCreatedDateTime(), DATE_TIME_FORMAT) +
            "</span>" + NEW_LINE +
            TAB_6 + "</div>" + NEW_LINE +

            TAB_6 + "<!-- Important -->" + NEW_LINE +
            getPostTitle(chatMessage) + NEW_LINE +

            TAB_6 + "<div class='content'>" + NEW_LINE +
            TAB_7 + "<!-- Post body -->" + NEW_LINE +
            TAB_7 + getCorrectMessageBodyContent(chatMessage) + NEW_LINE +

            generateMessageAttachments(chatMessage) + NEW_LINE +
            TAB_6 + "</div>" + NEW_LINE;
    }

    /**
     * Deleted messages get fixed placeholder text. Otherwise the body content is inserted
     * unchanged, so HTML bodies render as markup.
     */
    private static String getCorrectMessageBodyContent(ChatMessage chatMessage) {
        if (TeamsUtil.hasChatMessageDeletedStatus(chatMessage)) {
            return "This message has been deleted.";
        } else {
            return chatMessage.getBody().getContent();
        }
    }

    private static String getPostTitle(ChatMessage chatMessage) {
        // The subject is hidden for deleted messages as well as when it is empty. The notEmpty
        // check also guarantees that escapeHtmlText never receives null.
        if (!TeamsUtil.hasChatMessageDeletedStatus(chatMessage) && StringUtils.notEmpty(chatMessage.getSubject())) {
            return TAB_6 + "<!-- Post title -->" + NEW_LINE +
                TAB_6 + "<div class='subject'>" + NEW_LINE +
                TAB_7 + escapeHtmlText(chatMessage.getSubject()) + NEW_LINE +
                TAB_6 + "</div>";
        } else {
            return "";
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities, one character at a time. For
     * example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtmlText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String generateMessageAttachments(ChatMessage chatMessage) {
        StringBuilder sb = new StringBuilder();

        // A null or empty attachment list produces an empty string. Otherwise a line break and an
        // attachments wrapper surround the individual entries.
        if (!CollectionUtils.isEmpty(chatMessage.getAttachments())) {
            sb.append(TAB_7).append("<br/>").append(NEW_LINE);
            sb.append(TAB_7).append("<!-- Attachments -->").append(NEW_LINE);
            sb.append(TAB_7).append("<div class='attachments'>").append(NEW_LINE);

            for (ChatMessageAttachment attachment : chatMessage.getAttachments()) {
                sb.append(generateMessageAttachment(attachment));
            }

            sb.append(TAB_7).append("</div>");
        }

        return sb.toString();
    }

    private static String generateMessageAttachment(ChatMessageAttachment attachment) {
        // Attachments with content are rendered inline as text. Attachments without content fall
        // through to a link built from their name and content URL.
        if (StringUtils.notEmpty(attachment.getContent())) {
            if (attachment.getContent().contains(ATTACHMENT_VIDEO_TAG)) {
                return "";
            }

            String content;

            try {
                // A JSON array or malformed text throws a JsonProcessingException here, which
                // sends control to the raw-content fallback below.
                Map<?, ?> props = ApplicationContextProvider.getObjectMapper().readValue(attachment.getContent(),
                    HashMap.class);

                if (props.containsKey(ATTACHMENT_CONTENT_TEXT_KEY)) {
                    content = (String) props.get(ATTACHMENT_CONTENT_TEXT_KEY);
                } else if (props.containsKey(ATTACHMENT_CONTENT_SECTIONS_KEY)) {
                    // Concatenates activitySubtitle and then activityText for each section,
                    // treating missing values as empty. For example,
                    // [{"activitySubtitle":"A","activityText":"B"},{"activityText":"C"}] yields
                    // "ABC".
                    StringBuilder sb = new StringBuilder();
                    List<Map<?, ?>> sections = (List<Map<?, ?>>) props.get(ATTACHMENT_CONTENT_SECTIONS_KEY);

                    for (Map<?, ?> section : sections) {
                        sb.append(CommonUtils.valueOrEmpty((String) section.get(ATTACHMENT_ACTIVITY_SUBTITLE_KEY)));
                        sb.append(CommonUtils.valueOrEmpty((String) section.get(ATTACHMENT_ACTIVITY_TEXT_KEY)));
                    }

                    content = sb.toString();
                } else if (props.containsKey(ATTACHMENT_ORIGINAL_MESSAGE_CONTENT_KEY)) {
                    content = cleanHtmlContent((String) props.get(ATTACHMENT_ORIGINAL_MESSAGE_CONTENT_KEY));
                } else {
                    content = attachment.getContent();
                }
            } catch (JsonProcessingException ex) {
                content = attachment.getContent();
            }

            return TAB_8 + "<div class='attachment'>" + content + "</div>" + NEW_LINE;
        }

        // The builder obtained here is passed back to XmlUtils.retrieve in the finally block,
        // whether or not creating the elements throws.
        DocumentBuilder builder = XmlUtils.getDocumentBuilder();

        try {
            Document document = builder.newDocument();

            Element imgNode = document.createElement("img");
            imgNode.setAttribute("class", "link-icon");
            imgNode.setAttribute("src", IMAGE_BASE_SRC);

            Element nameNode = document.createElement("span");
            nameNode.setAttribute("class", "link-name");
            nameNode.setTextContent(attachment.getName());

            Element viewNode = document.createElement("span");
            viewNode.setAttribute("class", "link-view");
            // The visible URL text uses valueOrEmpty, so a null URL shows as empty text, while
            // href and title below receive getContentUrl as returned.
            viewNode.setTextContent(CommonUtils.valueOrEmpty(attachment.getContentUrl()));

            Element linkNode = document.createElement("a");
            linkNode.setAttribute("class", "attachment");
            linkNode.setAttribute("href", attachment.getContentUrl());
            linkNode.setAttribute("title", attachment.getContentUrl());
            linkNode.appendChild(imgNode);
            linkNode.appendChild(nameNode);
            linkNode.appendChild(viewNode);
            return TAB_8 + XmlUtils.nodeToString(linkNode);
        } finally {
            XmlUtils.retrieve(builder);
        }
    }

    /**
     * Closes the content-list, main-content and background-canvas divs left open by
     * generateMessageFileHeader, then closes body and html.
     */
    public static String generateMessageFileFooter() {
        return TAB_3 + "</div>" + NEW_LINE +
            TAB_2 + "</div>" + NEW_LINE +
            TAB_1 + "</div>" + NEW_LINE +
            "</body>" + NEW_LINE +
            "</html>";
    }

    /**
     * Turns a JSON-escaped message string into HTML and returns an empty string for null. Double
     * backslashes are collapsed before the \n replacement. For example, say \"hi\"\nbye becomes
     * say "hi"<br>bye.
     */
    public static String cleanHtmlContent(String raw) {
        if (raw == null) {
            return "";
        }

        // Unescape backslashes and quotes
        String cleaned = raw.replace("\\\\", "\\");
        cleaned = cleaned.replace("\\\"", "\"");

        // Replace literal "\n" sequences with HTML line breaks
        cleaned = cleaned.replace("\\n", "<br>");

        // Remove extra leading/trailing whitespace
        cleaned = cleaned.trim();

        return cleaned;
    }
}
