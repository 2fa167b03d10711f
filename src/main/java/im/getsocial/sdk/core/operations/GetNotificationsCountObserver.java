/*
 * Handles the reply to a notifications-count request for a GetNotificationsCount operation. A
 * parsed reply stores the first NotificationsSummary on the operation and reports success, while a
 * parse error or a transport failure reports failure on that same operation.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.NotificationsSummary;

class GetNotificationsCountObserver extends CommunicationObserver {

    final GetNotificationsCount operation;

    GetNotificationsCountObserver(GetNotificationsCount operation, boolean triggerManagerOnFailure) {
        super(triggerManagerOnFailure);
        this.operation = operation;
    }

    @Override
    protected void onComplete(Communication communication) {
        try {
            // Only the first parsed resource is kept, and it is assigned before the observers run
            // so they can read it. Unlike GetUserObserver, this class does not log a parse error.
            operation.notificationsSummary = new ResourceFactory<>(NotificationsSummary.class, communication.getResponseBodyAsJSONObject()).get(0);
            operation.callObserversOnSuccess();
        } catch (ParsingException e) {
            operation.callObserversOnFailure();
        }
    }

    @Override
    protected void onFailure(Communication communication) {
        operation.callObserversOnFailure();
    }
}
