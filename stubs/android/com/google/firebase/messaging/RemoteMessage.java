package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage: a push as its recipient gets it.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title, body, titleLocalizationKey, bodyLocalizationKey;

        /**
         * Firebase builds Notification from the delivered message and gives apps no constructor,
         * while this public one lets a push be made directly.
         */
        public Notification(String title, String body, String titleLocalizationKey, String bodyLocalizationKey) {
            this.title = title;
            this.body = body;
            this.titleLocalizationKey = titleLocalizationKey;
            this.bodyLocalizationKey = bodyLocalizationKey;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTitleLocalizationKey() {
            return titleLocalizationKey;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }
    }
}
