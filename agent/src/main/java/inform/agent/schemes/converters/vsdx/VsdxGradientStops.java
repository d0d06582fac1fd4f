/*
 * Gradient stop rows as raw strings, ordered by when each IX first appeared.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a FillGradient section.
 */
public class VsdxGradientStops {
    public static class VsdxGradientStopsRow {
        public String ID, Del;
        public String GradientStopColor, GradientStopPosition;
    }

    /**
     * Starts empty, never null.
     */
    public List<VsdxGradientStopsRow> rows = new ArrayList<>();
}
