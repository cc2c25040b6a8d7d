package qtside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Qt program's side of the Java classes' native methods (C++ code on a device).
 * The shadows beside this class record each call here, as "name[arg, ...]", and print it.
 */
public final class QtCalls
{
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private QtCalls() {}

    static void record(String method, Object... args)
    {
        String call = method + Arrays.toString(args);
        System.out.println("Qt side received " + call);
        CALLS.add(call);
    }
}
