library ieee;
use ieee.std_logic_1164.all;

package counter_pkg is
	constant WIDTH : natural := 8;
end package counter_pkg;
