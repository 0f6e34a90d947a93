package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * CacheStore over a restored map: values are handed out by key, providers subscribed per key give
 * the values that asMap saves, and only values that canBeSaved accepts are kept.
 */
final class CacheStoreImpl implements CacheStore {
    private final Map<String, List<Object>> restored = new HashMap<>();
    private final Map<String, List<Function0>> providers = new LinkedHashMap<>();
    private final Function1 canBeSaved;

    CacheStoreImpl(Map map, Function1 canBeSaved) {
        this.canBeSaved = canBeSaved;
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                restored.put((String) e.getKey(), new ArrayList<>((List) e.getValue()));
            }
        }
    }

    @Override
    public boolean contains(Object obj) {
        return canBeSaved == null || Boolean.TRUE.equals(canBeSaved.invoke(obj));
    }

    /** Each restored value is handed out once, oldest first. */
    @Override
    public Object get(String key) {
        List<Object> values = restored.remove(key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        if (values.size() > 1) {
            restored.put(key, values.subList(1, values.size()));
        }
        return values.get(0);
    }

    @Override
    public CacheHandle subscribe(String key, Function0 onChange) {
        providers.computeIfAbsent(key, k -> new ArrayList<>()).add(onChange);
        return () -> {
            List<Function0> list = providers.get(key);
            if (list != null) {
                list.remove(onChange);
                if (list.isEmpty()) {
                    providers.remove(key);
                }
            }
        };
    }

    /** The values still restored plus what each provider gives now, those that can be saved. */
    @Override
    public Map asMap() {
        Map<String, List<Object>> saved = new HashMap<>(restored);
        for (Map.Entry<String, List<Function0>> e : providers.entrySet()) {
            List<Object> values = new ArrayList<>();
            for (Function0 provider : e.getValue()) {
                Object value = provider.invoke();
                if (value == null || contains(value)) {
                    values.add(value);
                }
            }
            saved.put(e.getKey(), values);
        }
        return saved;
    }
}
