/*
 * Gives each test a newly booted phone at the menu and stops its game afterwards.
 */
import org.junit.After;
import org.junit.Before;

// 每个测试一部新手机
public abstract class PhoneTest
{
    protected Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception
    {
        phone.close();
    }
}
