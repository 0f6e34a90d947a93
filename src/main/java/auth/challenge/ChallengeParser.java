/*
 * Parses an authentication challenge header into an AuthChallenge. parse first checks the fixed
 * prefix, then parseFields scans the whole string with one regex for key="value" pairs, collects
 * them in a map, and builds the challenge from five required keys. An empty service root hint is
 * replaced by the caller's fallback URL. Any failure inside field parsing is rethrown as
 * AuthChallengeException. The logger comes lazily from the Koin root scope, which is looked up
 * when the parser is constructed.
 */
package auth.challenge;

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty1;
import kotlin.text.StringsKt;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChallengeParser implements KoinPropertyHost {

    private final String tag = "AuthChallengeParser";
    /**
     * Group 1 is the key: word characters, an optional single hyphen, then more word characters,
     * so keys need at least two characters. The key is followed by ':' or '='. Group 2 is the
     * quoted value, which may be empty but cannot contain a quote, space or comma. For example,
     * reason="x", serviceroot-hint="" gives reason→x and serviceroot-hint→"".
     */
    private final String patternSource = "(\\w+?\\-?\\w+)[:=][\"]([^\" ,]*)\"";
    private final Pattern pattern;
    private final Lazy logger;

    private final KeyValueListener getLogger() {
        Lazy loggerLazy = this.logger;
        KProperty1 property = delegatedProperties[0];
        return (KeyValueListener)loggerLazy.getValue();
    }

    private final String challengePrefix = "CitrixAuth";
    private final int keyGroup = 1;
    private final int valueGroup = 2;
    private final String realmKey = "realm";
    private final String reqTokenTemplateKey = "reqtokentemplate";
    private final String reasonKey = "reason";
    private final String locationsKey = "locations";
    private final String serviceRootHintKey = "serviceroot-hint";

    private final AuthChallenge parseFields(String input, String fallbackServiceUrl) {
        Map fields = (Map)(new HashMap());
        Matcher m = this.pattern.matcher(input);

        // If a key appears more than once, the later value overwrites the earlier one.
        while(m.find()) {
            String key = m.group(this.keyGroup);
            Intrinsics.checkNotNullExpressionValue(key, "matcher.group(KEY_INDEX)");
            String value = m.group(this.valueGroup);
            Intrinsics.checkNotNullExpressionValue(value, "matcher.group(VALUE_INDEX)");
            fields.put(key, value);
        }

        // MapsKt.getValue throws NoSuchElementException when a key is absent, so the hint key must
        // be present even when its value is empty; parse wraps that exception.
        String serviceRootHint = (String)MapsKt.getValue(fields, this.serviceRootHintKey);
        // Only an empty value triggers the fallback; a non-empty hint is used as given.
        if (serviceRootHint.length() == 0) {
            this.getLogger().onFailed(this.tag, "!@ Service root hint is empty, falling back to service url provided");
            serviceRootHint = fallbackServiceUrl;
        }

        this.getLogger().onStarted(this.tag, "Parsing CitrixAuth challenge finished...");
        // All four remaining keys are required in the same way; one missing key aborts the whole
        // parse.
        return new AuthChallenge((String)MapsKt.getValue(fields, this.realmKey),
                (String)MapsKt.getValue(fields, this.reqTokenTemplateKey),
                (String)MapsKt.getValue(fields, this.reasonKey),
                (String)MapsKt.getValue(fields, this.locationsKey),
                serviceRootHint);
    }

    public final AuthChallenge parse(String challenge, String fallbackServiceUrl) throws AuthChallengeException {
        Intrinsics.checkNotNullParameter(challenge, "challenge");
        Intrinsics.checkNotNullParameter(fallbackServiceUrl, "fallbackServiceUrl");

        // The prefix match is case-sensitive and is checked only at the start of the string;
        // fields are still searched across the whole string, prefix included.
        if (!StringsKt.startsWith(challenge, this.challengePrefix, false)) {
            throw new AuthChallengeException("Unsupported challenge format");
        } else {
            try {
                return this.parseFields(challenge, fallbackServiceUrl);
            } catch (Exception e) {
                throw new AuthChallengeException(e.toString(), (Throwable)e);
            }
        }
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    static final KProperty1[] delegatedProperties = new KProperty1[]{
            Reflection.property1(
                    new PropertyReference1Impl(
                            Reflection.getOrCreateKotlinClass(ChallengeParser.class),
                            "logger",
                            "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")
            )
    };

    public ChallengeParser() {
        this.pattern = Pattern.compile(this.patternSource);
        // The root scope is looked up right away, so Koin must already be started before any
        // parser is created.
        final Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        // The logger is resolved on the first getLogger call and then reused by the Lazy.
        this.logger = LazyKt.lazy((Function0)(new Function0<KeyValueListener>() {
            public final KeyValueListener invoke() {
                return (KeyValueListener)rootScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), (Qualifier)null, (Function0)null);
            }
        }));
    }
}
