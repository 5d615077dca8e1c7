package Site;

public class SiteWorker {
    /* every <!--key--> of the page replaced by value; a placeholder once replaced is gone, so later calls change nothing */
    public static String replaceContent(String key, String value, String page) {
        return page.replace("<!--" + key + "-->", value == null ? "" : value);
    }

    public static String redirect(String url, int ms) {
        // The url and delay go into the script as given; 2000 waits two seconds.
        return "<script>setTimeout(function(){window.location=\"" + url + "\";}," + ms + ");</script>";
    }
}
