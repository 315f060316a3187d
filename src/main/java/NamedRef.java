/**
 * Pairs a source string with an animation.
 */
public final class NamedRef
{
    String src;
    Animation animation;
}
