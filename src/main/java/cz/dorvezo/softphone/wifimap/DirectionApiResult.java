/*
 * Turns a Directions API JSON string into a tree of Route, Leg, Step, Location, Distance and
 * polyline objects by walking the parsed Json.Dict top-down. parseFromString reads "routes". Each
 * Route.parseFromJson reads its overview polyline and "legs", each Leg reads "steps" and
 * "distance", and each Step reads its start and end Location and its own polyline. Every level
 * checks keys before reading them and skips array entries that are not dictionaries, so absent
 * data shows up as empty lists, null objects or 0.0 coordinates.
 */
package cz.dorvezo.softphone.wifimap;

import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for result from Google Direction API JSON response.
 *
 * Results contain routes.
 * Each route contains legs.
 * Each leg contains multiple steps - eg.: slight left, turn right, etc.
 * Each step contains polyline with "points" field with encoded geolocation.
 */
public class DirectionApiResult {

    private final static String ROUTES = "routes";

    /**
     * Never null; it stays empty when the response has no "routes" array, so callers can iterate
     * without a check.
     */
    private List<Route> mRoutes = new ArrayList<>();

    /**
     * Called from DirectionApiService's worker thread with the whole response body. Parsing goes
     * on after an error message is seen, so a response holding both "error_message" and routes
     * still yields its routes.
     */
    public static DirectionApiResult parseFromString(String result) {
        final DirectionApiResult directionApiResult = new DirectionApiResult();

        final Json.Dict response = Json.parse(result).asDict();
        if (response != null) {
            // The Toast is posted through AndroidUtil.handler rather than shown here, because this
            // method runs on a background thread; its text is the entire raw response, not just
            // the message field.
            if (response.containsKey("error_message")) {
                // Show the raw error response
                AndroidUtil.handler.post(() -> Toast.makeText(AndroidUtil.getContext(), result, Toast.LENGTH_SHORT).show());
            }
            if (response.containsKey(ROUTES)) {
                Json.Array routes = response.get(ROUTES).asArray();
                if (routes != null) {
                    // Entries that are not dictionaries are skipped, so the list can be shorter
                    // than the JSON array while keeping the order of the remaining entries.
                    for (Json.Value routeValue : routes) {
                        final Json.Dict route = routeValue.asDict();
                        if (route != null) {
                            directionApiResult.mRoutes.add(Route.parseFromJson(route));
                        }
                    }
                }
            }
        }

        return directionApiResult;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }

    public static class Route {
        private final static String OVERVIEW_POLYLINES = "overview_polyline";
        private final static String LEGS = "legs";

        private OverviewPolyLine mOverviewPolyLine;
        private List<Leg> mLegs = new ArrayList<>();

        /**
         * A route without "overview_polyline" returns null from getOverviewPolyLine(), and one
         * without "legs" keeps an empty leg list.
         */
        public static Route parseFromJson(Json.Dict dict) {
            final Route route = new Route();

            if (dict.containsKey(OVERVIEW_POLYLINES)) {
                route.mOverviewPolyLine = OverviewPolyLine.parseFromJson(dict.get(OVERVIEW_POLYLINES).asDict());
            }

            if (dict.containsKey(LEGS)) {
                Json.Array legs = dict.get(LEGS).asArray();
                if (legs != null) {
                    for (Json.Value legValue : legs) {
                        final Json.Dict leg = legValue.asDict();
                        if (leg != null) {
                            route.mLegs.add(Leg.parseFromJson(leg));
                        }
                    }
                }
            }

            return route;
        }

        public OverviewPolyLine getOverviewPolyLine() {
            return mOverviewPolyLine;
        }

        public List<Leg> getLegs() {
            return mLegs;
        }

        public static class OverviewPolyLine {
            private final static String POINTS = "points";

            /**
             * Encoded point string taken from "points"; null when that key is absent.
             */
            public String mPoints;

            /**
             * Used both for a route's "overview_polyline" and for each step's "polyline", since
             * both hold a single "points" string.
             */
            public static OverviewPolyLine parseFromJson(Json.Dict dict) {
                OverviewPolyLine overviewPolyLine = new OverviewPolyLine();
                if (dict.containsKey(POINTS)) {
                    overviewPolyLine.mPoints = dict.get(POINTS).asString();
                }
                return overviewPolyLine;
            }

            public String getPoints() {
                return mPoints;
            }
        }

        public static class Leg {
            private final static String STEPS = "steps";
            private final static String DISTANCE = "distance";

            private List<Step> mSteps = new ArrayList<>();
            private Distance mDistance;

            /**
             * Steps keep their array order; mDistance stays null when "distance" is missing or is
             * not a dictionary.
             */
            public static Leg parseFromJson(Json.Dict dict) {
                final Leg leg = new Leg();

                if (dict.containsKey(STEPS)) {
                    Json.Array steps = dict.get(STEPS).asArray();
                    if (steps != null) {
                        for (Json.Value stepValue : steps) {
                            final Json.Dict step = stepValue.asDict();
                            if (step != null) {
                                leg.mSteps.add(Step.parseFromJson(step));
                            }
                        }
                    }
                }

                if (dict.containsKey(DISTANCE)) {
                    Json.Dict distance = dict.get(DISTANCE).asDict();
                    if (distance != null) {
                        leg.mDistance = Distance.parseFromJson(distance);
                    }
                }

                return leg;
            }

            public List<Step> getSteps() {
                return mSteps;
            }

            public Distance getDistance() {
                return mDistance;
            }

            public static class Step {
                private final static String START_LOCATION = "start_location";
                private final static String END_LOCATION = "end_location";
                private final static String POLYLINE = "polyline";

                private Location mStartLocation;
                private Location mEndLocation;
                private OverviewPolyLine mPolyline;

                /**
                 * Every field is read only inside the "start_location" branch, so a step without a
                 * start location keeps its end location and polyline null even when those keys are
                 * present.
                 */
                public static Step parseFromJson(Json.Dict dict) {
                    final Step step = new Step();

                    if (dict.containsKey(START_LOCATION)) {
                        Json.Dict startLocation = dict.get(START_LOCATION).asDict();
                        if (startLocation != null) {
                            step.mStartLocation = Location.parseFromJson(startLocation);
                        }

                        Json.Dict endLocation = dict.get(END_LOCATION).asDict();
                        if (endLocation != null) {
                            step.mEndLocation = Location.parseFromJson(endLocation);
                        }

                        if (dict.containsKey(POLYLINE)) {
                            Json.Dict polyline = dict.get(POLYLINE).asDict();
                            if (polyline != null) {
                                step.mPolyline = OverviewPolyLine.parseFromJson(polyline);
                            }
                        }

                    }

                    return step;
                }

                public Location getStartLocation() {
                    return mStartLocation;
                }

                public Location getEndLocation() {
                    return mEndLocation;
                }

                public OverviewPolyLine getPolyline() {
                    return mPolyline;
                }

                public static class Location {
                    private final static String LATITUDE = "lat";
                    private final static String LONGITUDE = "lng";

                    private double mLat;
                    private double mLng;

                    /**
                     * A missing "lat" or "lng" leaves that coordinate at 0.0, so by value alone
                     * such a location looks like a point on the equator or the prime meridian.
                     */
                    public static Location parseFromJson(Json.Dict dict) {
                        Location location = new Location();
                        if (dict.containsKey(LATITUDE)) {
                            location.mLat = dict.get(LATITUDE).asDouble();
                        }

                        if (dict.containsKey(LONGITUDE)) {
                            location.mLng = dict.get(LONGITUDE).asDouble();
                        }

                        return location;
                    }

                    public double getLat() {
                        return mLat;
                    }

                    public double getLng() {
                        return mLng;
                    }
                }
            }

            public static class Distance {
                private final static String VALUE = "value";
                private final static String TEXT = "text";

                /**
                 * Both fields are read with asString, including "value", so callers that need a
                 * number must convert it themselves.
                 */
                private String mValue;
                private String mText;

                public static Distance parseFromJson(Json.Dict dict) {
                    final Distance distance = new Distance();

                    if (dict.containsKey(VALUE)) {
                        distance.mValue = dict.get(VALUE).asString();
                    }

                    if (dict.containsKey(TEXT)) {
                        distance.mText = dict.get(TEXT).asString();
                    }

                    return distance;
                }

                public String getValue() {
                    return mValue;
                }

                public String getText() {
                    return mText;
                }
            }
        }

    }

}
