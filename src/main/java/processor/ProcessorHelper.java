package processor;

/**
 * The OIDC processor helper handed out by Koin, a new one per lookup.
 */
public final class ProcessorHelper {
}
