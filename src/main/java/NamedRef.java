public final class NamedRef
{
    String label;
    Animation target;
}
