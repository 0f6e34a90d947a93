/*
 * A Command carrying an ordered, growable list of other Commands. iterator walks the live list,
 * and get throws for an index outside 0 to size minus one.
 */
package app.pipeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ixvevel.Command;

public abstract class MessageList extends Command
{
    protected List items;
    
    public MessageList()
    {
        this.items = new ArrayList();
    }

    public void add(Command item)
    {
        this.items.add(item);
    }
    
    public void clear()
    {
        this.items.clear();
    }
    
    public Iterator iterator()
    {
        return this.items.listIterator();
    }
    
    public Command get(int index)
    {
        return (Command)this.items.get(index);
    }
}
