// Stand-in for Google Play services' data buffers (com.google.android.gms.common.data): a list of
// loaded entries.
package com.google.android.gms.common.data;

import java.util.List;

public abstract class DataBuffer<T>
{
    private final List<T> mEntries;

    protected DataBuffer(List<T> entries)
    {
        mEntries = entries;
    }

    public int getCount()
    {
        return mEntries.size();
    }

    public T get(int position)
    {
        // Entries stay usable after release here; Play services' entries are only valid until the
        // buffer is released.
        return mEntries.get(position);
    }

    /**
     * Lets go of the loaded entries; the buffer is empty afterwards.
     */
    public void release()
    {
        mEntries.clear();
    }
}
