package event;

/**
 * Tells the download service that the routes to download are a list (SessionState's
 * routesWillBeDownload). It carries no fields.
 */
public class RoutesEvent {
}
