package prirono;

public final class InternedTag implements ConnectorFactory
{
    /**
     * Shared instance whose tag is null.
     */
    static final InternedTag DEFAULT = new InternedTag();

    final String tag;



     InternedTag(final String tag)
     {
        // Interning lets equals compare tags with ==, so two tags with the same text are equal.
        this.tag = tag.intern();
     }



     InternedTag()
     {
        tag = null;
     }



    public prirono.syncexec2.CombinedShutdownTarget create(AbstractSettings config)
    {
        return new DirServerQuery(config, tag);
    }


    @Override
    public int hashCode()
    {
        // Equal tags hold the same string, so they give the same hash; a null tag gives 2993881.
        return 2993881 - (tag == null ? 0 : tag.hashCode());
    }



    @Override
    public boolean equals(final Object o)
    {
        if (o instanceof InternedTag && ((InternedTag)o).tag == tag)
        {
            return true;
        }

        return false;
    }
}
