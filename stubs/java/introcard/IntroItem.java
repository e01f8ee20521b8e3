/*
 * Stand-in for the vendor UI library's intro card page: its image(s), title and content.
 */
package introcard;

public class IntroItem {

    public final Integer[] images;

    public final String title;

    public final String content;

    public IntroItem(Integer[] images, String title, String content) {
        this.images = images;
        this.title = title;
        this.content = content;
    }
}
