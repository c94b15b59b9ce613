/**
 * Vertical shift that Animation.draw adds unless flag 0x2000 is set.
 */
class Offset 
{
	static int offset = 0;
}
