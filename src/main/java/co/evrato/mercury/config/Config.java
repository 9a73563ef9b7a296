package co.evrato.mercury.config;

import java.util.List;

/**
 * Gson model of the app config JSON: {"lvis": {"projects": [{"name", "uuid", "host"}]}}.
 */
public class Config {

    public LViS lvis;

    public static class LViS {

        public List<Project> projects;

        public static class Project {
            public String name;
            public String uuid;
            public String host;
        }
    }
}
